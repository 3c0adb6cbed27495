/*
 * Keeps the map's stations as a StateFlow. It is filled by a full fetch at creation and then by
 * fetches for the visible bounds. Every result has community reports applied before it is
 * published.
 */
package ru.renvetia.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.renvetia.data.CommunityReportsCache
import ru.renvetia.data.StationsRepository
import ru.renvetia.domain.Station

class StationMapViewModel(
    private val repository: StationsRepository = StationsRepository(),
    private val community: CommunityReportsCache = CommunityReportsCache(),
) : ViewModel() {

    private val _stations = MutableStateFlow<List<Station>>(emptyList())
    val stations: StateFlow<List<Station>> = _stations.asStateFlow()
    /**
     * Holds the only load in flight; `show` cancels it before starting the next one.
     */
    private var loadJob: Job? = null

    init { load() }

    fun load() = show { repository.fetchStations() }

    /** Станции видимой части карты. */
    fun loadBounds(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double) =
        show { repository.fetchInBounds(minLat, maxLat, minLon, maxLon) }

    // Each load cancels the one before it, so the latest camera position wins.
    private fun show(fetch: suspend () -> List<Station>) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val stations = fetch()
                // Stale community data is refreshed before it is applied, so each published list
                // carries the current reports.
                community.refreshIfStale()
                _stations.value = community.apply(stations)
            } catch (e: Exception) {
                // A failed load keeps the last list.
            }
        }
    }
}
