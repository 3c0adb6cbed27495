/*
 * Drives the station screen through its visible Russian labels and checks what each report leaves
 * behind: rows in fuel_reports joined to their author in auth.users, read straight from the
 * database through Backend.query, and the review counters kept in AppPrefs. The helpers for
 * opening a station, tapping and waiting come from AppTest. The sign-in case first makes an
 * anonymous session that carries a provider. The rating case counts reports across two prompts.
 */
package ru.renvetia

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.renvetia.core.AppPrefs
import ru.renvetia.core.Supabase

class ReportTest : AppTest() {
    /** [cols] of every report and its author, joined by spaces. */
    private fun rows(cols: String) =
        Backend.query("select concat_ws(' ', $cols) from fuel_reports r join auth.users u on u.id = user_id")

    @Test
    fun quickReportStartsAnAnonymousSessionInsertsRowsResetsTheFormAndReloads() {
        openStation("Лукойл №101")
        tap("Мало топлива")
        tap("95")
        tap("20 л")
        tap("через ~2 ч")
        tap("Отправить")
        waitForText("Ситуация · 1")
        assertFalse(shows("Лимит на машину?"))
        assertTrue(shows("водители: ограниченно, подтверждений 1 · лимит 20 л", substring = true))
        assertEquals(
            listOf("$userId t ai95 limited 20 t"),
            rows("u.id, is_anonymous, fuel_kind, status, limit_liters, delivery_at > now()"),
        )
        assertEquals(1, AppPrefs.getReviewEvents())
    }

    @Test
    fun aLimitLeftFromAnUnpickedLimitedCardIsNotSent() {
        openStation("Лукойл №101")
        tap("Мало топлива")
        tap("20 л")
        tap("Мало топлива")
        tap("Есть топливо")
        tap("Отправить")
        // One send with no fuel kind picked leaves three rows, as the assertion below expects, so
        // the count reads 3.
        waitForText("Ситуация · 3")
        assertEquals(List(3) { "available" }, rows("status, limit_liters"))
    }

    @Test
    fun fullReportAsksToSignInFirstThenItsSheetAddsRows() {
        addGoogleAccount()
        // An anonymous session whose app metadata names a provider is not signed in.
        runBlocking { Supabase.client.auth.signInAnonymously() }
        // This is needed before the refresh: the server builds app_metadata.provider from this
        // column when it hands out the refreshed session.
        Backend.query("update auth.users set provider = 'anonymous'")
        runBlocking { Supabase.client.auth.refreshCurrentSession() }
        openStation("Лукойл №101")
        tap("Подробная отметка")
        tap("Войти через Google")
        waitForText("Ситуация обновилась")
        tap("Нет", 2)
        tap("~30 мин")
        tap("Лимита нет")
        tap("Скоро подвоз")
        compose.onNodeWithText("чч:мм").performTextInput("23:59")
        compose.onNodeWithText("Комментарий (необязательно)").performTextInput("взяли 60 л")
        tap("Отправить")
        waitForText("Ситуация · 1")
        assertEquals(
            listOf("driver@example.com google diesel unavailable min30 0 взяли 60 л t"),
            rows("email, provider, fuel_kind, status, queue, limit_liters, restriction, delivery_at > now()"),
        )
    }

    @Test
    fun threeReportsRaiseTheRatingPromptLaterSnoozesRateOpensTheStore() {
        openStation("Лукойл №101")
        var reports = 0
        fun report() {
            tap("Есть топливо")
            tap("Отправить")
            // Each send adds three rows, so the title reads 3, 6, 9 in the first round and 12, 15,
            // 18 in the second.
            waitForText("Ситуация · ${3 * ++reports}")
        }
        val prompt = "Вам нравится Бензокарта?"
        for (answer in listOf("Потом", "Оценить")) {
            repeat(2) { report() }
            assertFalse(shows(prompt))
            report()
            tap(answer)
            until { !shows(prompt) }
            if (answer == "Потом") {
                assertTrue(System.currentTimeMillis() - AppPrefs.getReviewLastPromptAt() < 60_000)
                // 46 days on, three more reports ask again.
                AppPrefs.setReviewLastPromptAt(System.currentTimeMillis() - 46L * 24 * 3600 * 1000)
            }
        }
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("market://details?id=ru.renvetia", store.dataString)
    }
}
