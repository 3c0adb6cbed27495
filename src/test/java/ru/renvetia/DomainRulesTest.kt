/*
 * Checks domain rules with no UI or backend. It covers how community reports fold into per-fuel
 * statuses, how stations match fuel filters, how community statuses overwrite a station's fuels,
 * reputation levels and orders, and which stations the list state shows for a search. The helpers
 * give every fuel a price of 50.0 and time reports in whole minutes after t0, so the expected
 * values can be written out in full.
 */
package ru.renvetia

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.renvetia.domain.CommunityFuelStatus
import ru.renvetia.domain.CommunityStatus
import ru.renvetia.domain.FuelAvailability
import ru.renvetia.domain.FuelAvailability.AVAILABLE
import ru.renvetia.domain.FuelAvailability.LIMITED
import ru.renvetia.domain.FuelAvailability.UNAVAILABLE
import ru.renvetia.domain.FuelAvailability.UNKNOWN
import ru.renvetia.domain.FuelKind
import ru.renvetia.domain.FuelKind.AI92
import ru.renvetia.domain.FuelKind.AI95
import ru.renvetia.domain.FuelKind.DIESEL
import ru.renvetia.domain.FuelOffering
import ru.renvetia.domain.FuelReport
import ru.renvetia.domain.NetworkTally
import ru.renvetia.domain.ReputationLevel
import ru.renvetia.domain.Station
import ru.renvetia.domain.UserReputation
import ru.renvetia.ui.stations.StationsViewModel.UiState

class DomainRulesTest {
    private val t0 = Instant.parse("2024-05-01T10:00:00Z")

    private fun station(id: String, vararg fuels: Pair<FuelKind, FuelAvailability>, name: String = id) =
        Station(id, name = name, fuels = fuels.map { FuelOffering(it.first, it.second, 50.0) })

    /**
     * The id is "r" plus the minute, so every report differs; the time is t0 plus min minutes.
     */
    private fun report(kind: FuelKind, status: FuelAvailability, min: Long, limit: Int? = null) =
        FuelReport("r$min", "s", kind, status, null, null, limit, null, t0.plusSeconds(min * 60))

    @Test
    fun summarizeTakesNewestPerFuelAndCountsMatchingReports() {
        // For AI92 the newest report, at minute 4, gives AVAILABLE with limit 20 at t0+240 s. The
        // count is 2 because only the AVAILABLE reports at minutes 2 and 4 match it; the LIMITED
        // one at minute 3 does not. AI92 is expected before DIESEL, although DIESEL comes first in
        // the input.
        val out = CommunityStatus.summarize(
            listOf(
                report(DIESEL, UNAVAILABLE, 1),
                report(AI92, AVAILABLE, 2),
                report(AI92, LIMITED, 3),
                report(AI92, AVAILABLE, 4, limit = 20),
            ),
        )
        assertEquals(
            listOf(
                CommunityFuelStatus(AI92, AVAILABLE, null, 20, t0.plusSeconds(240), 2),
                CommunityFuelStatus(DIESEL, UNAVAILABLE, null, null, t0.plusSeconds(60), 1),
            ),
            out,
        )
    }

    @Test
    fun fuelFilterNeedsTheKindAndWithOnlyAvailableItsStock() {
        val s = station("s", AI92 to UNKNOWN, AI95 to LIMITED)
        // A station without the kind never matches. AI92 at UNKNOWN matches only while "only
        // available" is off, and LIMITED AI95 counts as in stock.
        assertFalse(s.matchesFilter(DIESEL, false))
        assertTrue(s.matchesFilter(AI92, false))
        assertFalse(s.matchesFilter(AI92, true))
        assertTrue(s.matchesFilter(AI95, true))
    }

    @Test
    fun onlyAvailableWithoutFuelUsesBestStatus() {
        // With no fuel chosen, "only available" looks at the best status. LIMITED is enough,
        // UNAVAILABLE with UNKNOWN is not, and a station with no fuels fails only when the flag is
        // on.
        assertFalse(station("a", AI92 to UNAVAILABLE, AI95 to UNKNOWN).matchesFilter(null, true))
        assertTrue(station("b", AI92 to UNAVAILABLE, AI95 to LIMITED).matchesFilter(null, true))
        assertFalse(station("c").matchesFilter(null, true))
        assertTrue(station("c").matchesFilter(null, false))
    }

    @Test
    fun communityOverridesKnownFuelsAndAppendsNewOnes() {
        val s = station("s", AI92 to UNKNOWN, AI95 to AVAILABLE)
        // An empty list gives back the same instance, not a copy.
        assertSame(s, s.applyingCommunity(emptyList()))
        val out = s.applyingCommunity(
            listOf(
                CommunityFuelStatus(DIESEL, LIMITED, null, null, t0, 1),
                CommunityFuelStatus(AI92, UNAVAILABLE, null, null, t0, 1),
            ),
        )
        // AI92 is overwritten but keeps its 50.0 price, AI95 stays as it was, and DIESEL, which
        // the station lacked, is appended last with no price.
        assertEquals(
            listOf(FuelOffering(AI92, UNAVAILABLE, 50.0), FuelOffering(AI95, AVAILABLE, 50.0), FuelOffering(DIESEL, LIMITED)),
            out.fuels,
        )
    }

    @Test
    fun reputationLevelsStartAtTheirFloorsAndProgressWithin() {
        // For each pair of neighbouring levels, the lower level's nextThreshold is the upper
        // level's floor. A count one short of that floor stays on the lower level, and the floor
        // itself reaches the upper level.
        ReputationLevel.entries.zipWithNext { a, b ->
            assertEquals(b.floor, a.nextThreshold)
            assertEquals(a, ReputationLevel.forReports(b.floor - 1))
            assertEquals(b, ReputationLevel.forReports(b.floor))
        }
        // ENROUTE's progress is 0.5 at 20 reports and is capped at 1 from 45 on; the top level,
        // LEGEND, shows 1.
        assertEquals(0.5f, ReputationLevel.ENROUTE.progress(20))
        assertEquals(1f, ReputationLevel.ENROUTE.progress(45))
        assertEquals(1f, ReputationLevel.LEGEND.progress(100))
    }

    @Test
    fun ordersComeAtThreeStationsAndNextIsTheClosestStarted() {
        val done = NetworkTally("Лукойл", 9, 4)
        val near = NetworkTally("Роснефть", 2, 2)
        val rep = UserReputation(
            35, 3, 7,
            listOf(NetworkTally("Татнефть", 1, 1), near, done),
        )
        assertEquals(ReputationLevel.TURBO, rep.level)
        assertEquals(350, rep.bonuses)
        // Only Лукойл's tally counts as earned, with 0 stations left. Of the started ones,
        // Роснефть is expected as the next order ahead of Татнефть. When the only other network is
        // Shell with zeros, there is no next order at all.
        assertEquals(listOf(done), rep.earnedOrders)
        assertEquals(near, rep.nextOrder)
        assertEquals(0, done.stationsToOrden)
        assertNull(UserReputation(0, 0, 0, listOf(done, NetworkTally("Shell", 0, 0))).nextOrder)
    }

    @Test
    fun shortSearchFiltersRegionSortedByStockThenName() {
        val stations = listOf(
            station("b", AI92 to LIMITED, name = "Бета Тверь"),
            station("a", AI92 to LIMITED, name = "альфа Тверь"),
            station("c", AI92 to AVAILABLE, name = "Гамма Тверь"),
            station("m", AI92 to AVAILABLE, name = "Москва"),
        )
        // The search " тв " is trimmed and drops Москва. AVAILABLE c comes first, then the two
        // LIMITED stations by name. Lowercase "альфа" sorts before "Бета", so the name order
        // ignores case.
        assertEquals(listOf("c", "a", "b"), UiState(stations = stations, search = " тв ").visible.map { it.id })
    }

    @Test
    fun longSearchShowsGlobalResultsThroughFilters() {
        val state = UiState(
            stations = listOf(station("local", AI95 to AVAILABLE, name = "Лукойл 1")),
            searchResults = listOf(
                station("hit", AI95 to AVAILABLE, name = "Лукойл 2"),
                station("no95", AI92 to AVAILABLE, name = "Лукойл 3"),
            ),
            search = "лук",
            fuel = AI95,
        )
        // "лук" counts as a long search, so the visible stations come from searchResults and not
        // from the region's own list. The AI95 filter still drops no95, and local is left out
        // although its name matches.
        assertEquals(listOf("hit"), state.visible.map { it.id })
    }
}
