package ru.renvetia

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renvetia.core.Supabase

/**
 * A run of the app as a user starts it: MainActivity under Robolectric against the Supabase stand-in,
 * with no reports, no users and no session left from another test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    init {
        Backend.server
        Backend.query("delete from auth.users")
        runBlocking { Supabase.client.auth.clearSession() }
        prepare()
    }

    /** Runs before the activity starts (stored preferences and the like). */
    open fun prepare() {}

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
}
