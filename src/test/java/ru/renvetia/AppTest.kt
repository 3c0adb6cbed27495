package ru.renvetia

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.auth
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.renvetia.core.AppPrefs
import ru.renvetia.core.AppReview
import ru.renvetia.core.Supabase
import ru.renvetia.data.FavoritesStore

/**
 * A run of the app as a user starts it: MainActivity under Robolectric against the Supabase stand-in,
 * with no reports, no users, no session and no rating prompt left from another test. The screen is
 * tall enough for a whole station detail.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
abstract class AppTest {
    init {
        Backend.server
        Backend.query("delete from auth.users")
        runBlocking { Supabase.client.auth.clearSession() }
        // A new process starts without a rating prompt, whatever another test raised.
        if (AppReview.shouldPrompt.value) AppReview.snooze().also { AppPrefs.setReviewLastPromptAt(0) }
        prepare()
    }

    /** Runs before the activity starts (stored preferences and the like); onboarding is done by default. */
    open fun prepare() = AppPrefs.setOnboardingDone()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** A new start: the stores read what was saved, as BenzoApplication has them do, and the activity comes back. */
    fun restart() {
        FavoritesStore.init(compose.activity)
        AppPrefs.init(compose.activity)
        compose.activityRule.scenario.recreate()
    }

    /** Waits for [condition], letting the main thread run between checks. */
    fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false) = until { shows(text, substring) }

    /** Lets the main thread run for [millis]. */
    fun pass(millis: Long) = System.currentTimeMillis().let { start -> until { System.currentTimeMillis() - start > millis } }

    /** Runs [block] while the app's requests with the query parameter [name] = [value] go out two seconds late. */
    fun slowRequests(name: String, value: String, block: () -> Unit) {
        delaying
        slow = name to value
        try { block() } finally { slow = null }
    }

    /** Taps the [i]th node showing [text] once there is one, scrolled into view in a scrolling parent if any. */
    fun tap(text: String, i: Int = 0) {
        waitForText(text)
        compose.onAllNodesWithText(text)[i].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Opens a station's detail from the list tab. */
    fun openStation(name: String) {
        tap("Список")
        tap(name)
        waitForText("Что сейчас на АЗС?")
    }

    /**
     * Rows into fuel_reports, the columns [cols] from [select], written as [user] or else as a new driver
     * (row security lets an author add only their own rows).
     */
    fun insertReports(cols: String, select: String, user: String? = null) {
        val id = user ?: Backend.query("insert into auth.users default values returning id").single()
        Backend.query("select set_config('request.jwt.claim.sub', '$id', false); " +
            "insert into fuel_reports ($cols) $select")
    }

    /** The signed-in user's id. */
    val userId get() = Supabase.client.auth.currentUserOrNull()!!.id

    /** Puts a Google account on the device for the sign-in button. */
    fun addGoogleAccount() = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
        .addAccount(Account("driver@example.com", "com.google"))

    companion object {
        @Volatile private var slow: Pair<String, String>? = null

        @OptIn(SupabaseInternal::class)
        private val delaying by lazy {
            Supabase.client.httpClient.httpClient.plugin(HttpSend).intercept { request ->
                if (slow?.let { (name, value) -> request.url.parameters[name] == value } == true) delay(2000)
                execute(request)
            }
        }
    }
}
