package ru.renvetia

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.renvetia.core.AppPrefs

class OnboardingTest : AppTest() {
    @Test
    fun nextThroughFourPagesThenStartClosesItForGood() {
        repeat(3) {
            compose.onNodeWithText("Далее").performClick()
            compose.waitForIdle()
        }
        compose.onNodeWithText("Начать").performClick()
        compose.waitForIdle()
        assertTrue(AppPrefs.onboardingDone.value)
        compose.onNodeWithText("Пропустить").assertDoesNotExist()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Пропустить").assertDoesNotExist()
    }
}
