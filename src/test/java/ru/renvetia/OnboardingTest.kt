/*
 * Covers the first-run onboarding. prepare is emptied here, so onboarding is not yet marked done
 * when the activity starts. The pages advance with Далее and close with Начать or Пропустить.
 * Either way onboardingDone is set, and restart shows that the saved value keeps onboarding
 * closed.
 */
package ru.renvetia

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.renvetia.core.AppPrefs
import ru.renvetia.ui.theme.textPrimary

class OnboardingTest : AppTest() {
    // A first start: onboarding not done yet.
    override fun prepare() {}

    @Test
    fun nextThroughFourPagesThenStartClosesItForGood() {
        // Three taps on Далее lead to the fourth page, where Начать replaces it.
        repeat(3) {
            compose.onNodeWithText("Далее").performClick()
            compose.waitForIdle()
        }
        compose.onNodeWithText("Начать").performClick()
        compose.waitForIdle()
        assertTrue(AppPrefs.onboardingDone.value)
        compose.onNodeWithText("Пропустить").assertDoesNotExist()
        // restart re-reads the stored preferences, so the flag has to come back from storage.
        restart()
        compose.onNodeWithText("Пропустить").assertDoesNotExist()
    }

    @Test
    fun skipClosesItOnTheFirstPage() {
        tap("Пропустить")
        assertTrue(AppPrefs.onboardingDone.value)
        compose.onNodeWithText("Далее").assertDoesNotExist()
    }

    @Test
    fun titleReadsInTheThemesLightTextColour() {
        val layouts = mutableListOf<TextLayoutResult>()
        // The semantics action fills layouts with the title's text layout, whose style colour must
        // be textPrimary.
        compose.onNodeWithText("Где есть бензин — сейчас")
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(textPrimary, layouts.single().layoutInput.style.color)
    }
}
