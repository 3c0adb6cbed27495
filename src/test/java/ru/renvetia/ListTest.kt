/*
 * Exercises the list tab against the backend's stations: the first region and its order, the
 * region picker, search, and the fuel filters. listed waits until exactly the given names among
 * five known stations are shown and the rest are absent, so each check covers what must disappear
 * as well as what must appear.
 */
package ru.renvetia

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ListTest : AppTest() {
    private val moscow = listOf("Газпромнефть №45", "Лукойл №101", "Роснефть Варшавка", "Татнефть Алтуфьево")
    private val all = moscow + "Лукойл Одинцово"

    /**
     * Each known name must be shown exactly when it is in names; until retries this while loads
     * finish.
     */
    private fun listed(vararg names: String) = until { all.all { shows(it) == it in names } }

    private fun openList() {
        tap("Список")
        waitForText("Лукойл №101")
    }

    @Test
    fun firstRegionLoadsWithItsStationsSortedAndCommunityReportsLaidOver() {
        // Another driver found no fuel at Лукойл №101 and a queue: it drops below the rest.
        insertReports(
            "station_id, fuel_kind, status, queue",
            "select 'msk-1', unnest(array['ai92', 'ai95', 'diesel']), 'unavailable', 'hour'",
        )
        openList()
        compose.onNodeWithText("Москва").assertExists()
        compose.onNodeWithText("Очередь: Больше часа").assertExists()
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // Sorting the names by their on-screen top gives the display order; msk-1, reported empty
        // on every fuel, must come last.
        assertEquals(listOf(moscow[0], moscow[2], moscow[3], moscow[1]), moscow.sortedBy(top))
        listed(*moscow.toTypedArray())
    }

    @Test
    fun regionPickerShowsCountsAndLoadsThePickedRegion() {
        openList()
        tap("Москва")
        waitForText("✓ Москва")
        // The picker is expected to show the counts 4 and 3 and not to offer Республика Крым.
        compose.onNodeWithText("4").assertExists()
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("Республика Крым").assertDoesNotExist()
        tap("Московская область")
        listed("Лукойл Одинцово")
        waitForText("Роснефть Люберцы")
    }

    @Test
    fun aRegionPickedWhileTheLastOneStillLoadsShowsOnlyItsOwnStations() {
        openList()
        // Moscow loads are held two seconds while Московская область is picked; after three
        // seconds only Одинцово may be listed, so the late Moscow answer must not replace it.
        slowRequests("region", "eq.Москва") {
            tap("Москва")
            tap("✓ Москва")
            tap("Москва")
            tap("Московская область")
            pass(3000)
        }
        listed("Лукойл Одинцово")
    }

    @Test
    fun shortSearchFiltersTheRegionLongerOneSearchesAllStations() {
        openList()
        fun search(text: String) {
            compose.onNode(hasSetTextAction()).performTextReplacement(text)
            // Text changes are debounced; moving the main looper 350 ms forward fires the search
            // without a real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350)) // the debounce
        }
        // The short "Та" filters the loaded region, while "Лукойл" searches all stations and so
        // also finds Одинцово from the other region.
        search("Та")
        listed("Татнефть Алтуфьево")
        search("Лукойл")
        listed("Лукойл №101", "Лукойл Одинцово")
        search("Шелл")
        waitForText("Ничего не найдено")
    }

    @Test
    fun fuelChipAllAndOnlyAvailableFilterTheList() {
        openList()
        // ДТ keeps the stations that sell diesel, "Есть бензин" narrows them to those in stock,
        // and "Все" brings back the whole region.
        tap("ДТ")
        listed("Лукойл №101", "Татнефть Алтуфьево")
        tap("Есть бензин")
        listed("Лукойл №101")
        tap("Все")
        listed(*moscow.toTypedArray())
    }
}
