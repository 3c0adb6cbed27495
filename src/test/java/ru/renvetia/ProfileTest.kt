/*
 * Drives the profile tab. It checks the reputation figures built from a user's reports, Google
 * sign-in, sign-out and account deletion as seen in the backend's tables, and the settings that
 * must survive a restart.
 */
package ru.renvetia

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.renvetia.core.AppPrefs
import ru.renvetia.core.AppTheme
import ru.renvetia.core.Supabase

class ProfileTest : AppTest() {
    @Test
    fun reputationComesFromTheRpc() {
        // The anonymous session supplies userId, so the reports below are written as this user.
        runBlocking { Supabase.client.auth.signInAnonymously() }
        // Two reports at each of the seven stations: Лукойл and Роснефть have two stations each.
        insertReports(
            "station_id, fuel_kind, status",
            "select id, 'ai92', 'available' from stations, generate_series(1, 2) where region <> 'Республика Крым'",
            userId,
        )
        // Fourteen reports over seven stations are expected to give the level "На маршруте" and
        // the shown figures 14 and 7.
        tap("Профиль")
        waitForText("На маршруте")
        listOf("140", "14", "7", "до следующего уровня: 16 отметок", "ещё 1 АЗС до ордена", "Ближайший орден: Лукойл")
            .forEach { assertTrue(it, shows(it)) }
    }

    @Test
    fun googleSignInSignOutAndDeleteAccount() {
        addGoogleAccount()
        tap("Профиль")
        tap("Войти через Google")
        tap("Выйти")
        val provider = "select provider from auth.users where email = 'driver@example.com'"
        // The sign-in created a user with provider google for the device account, and signing out
        // does not remove it.
        assertEquals(listOf("google"), Backend.query(provider))
        tap("Войти через Google")
        waitForText("Удалить аккаунт")
        // A report by the signed-in user, so deleting the account must remove the user's reports
        // as well; "0 0" means no users and no reports are left.
        insertReports("station_id, fuel_kind, status", "select 'msk-1', 'ai92', 'available'", userId)
        tap("Удалить аккаунт")
        waitForText("Войти через Google")
        val left = "select (select count(*) from auth.users) || ' ' || (select count(*) from fuel_reports)"
        assertEquals(listOf("0 0"), Backend.query(left))
    }

    @Test
    fun settingsAreKeptAcrossAStart() {
        tap("Профиль")
        compose.onNodeWithText("Имя").performTextInput("Иван")
        tap("Тёмная")
        // There is only one toggle on the screen; its on state must come back after restart.
        compose.onNode(isToggleable()).performClick()
        tap("Не выбран")
        tap("Московская область")
        restart()
        tap("Профиль")
        waitForText("Иван")
        waitForText("Московская область")
        compose.onNode(isToggleable()).assertIsOn()
        assertEquals(AppTheme.DARK, AppPrefs.theme.value)
    }
}
