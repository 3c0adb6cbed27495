/*
 * Backs a station list screen with one state flow: creating it loads the regions, picks the first
 * one and fetches its stations, and every station list is passed through the community report
 * cache after a refresh if stale. Typed text starts a delayed search that runs apart from the
 * region load. Each job cancels the one before it. Every update copies the current state, so
 * fields a call doesn't name keep their values, and the filtered list is rebuilt each time
 * `visible` is read.
 */
package ru.renvetia.ui.stations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.renvetia.data.CommunityReportsCache
import ru.renvetia.data.RegionCount
import ru.renvetia.data.StationsRepository
import ru.renvetia.domain.FuelKind
import ru.renvetia.domain.Station

class StationsViewModel(
    private val repository: StationsRepository = StationsRepository(),
    private val community: CommunityReportsCache = CommunityReportsCache(),
) : ViewModel() {

    data class UiState(
        val loadingRegions: Boolean = true,
        val regions: List<RegionCount> = emptyList(),
        val region: String? = null,
        val loadingStations: Boolean = false,
        val stations: List<Station> = emptyList(),
        val error: String? = null,
        val search: String = "",
        val searchResults: List<Station> = emptyList(),
        val searching: Boolean = false,
        val fuel: FuelKind? = null,
        val onlyAvailable: Boolean = false,
    ) {
        /** Список для отображения с учётом фильтров, приоритет — результат глобального поиска. */
        val visible: List<Station>
            get() {
                val q = search.trim().lowercase()
                // The three-character limit matches the one in setSearch. For "ab" the loaded
                // region's stations are filtered locally by text, while for "abc" the server
                // results are used and then filtered again by the same text.
                val base = if (q.length >= 3) searchResults else stations
                return base
                    .asSequence()
                    .filter { it.matchesFilter(fuel, onlyAvailable) }
                    .filter { s ->
                        q.isEmpty() || listOf(s.name, s.network, s.region, s.city, s.address)
                            .any { it.lowercase().contains(q) }
                    }
                    .sortedWith(compareByDescending<Station> { it.overallAvailability.rank }.thenBy { it.name.lowercase() })
                    .toList()
            }
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Jobs are kept so the next call can cancel work still in flight.
     */
    private var searchJob: Job? = null
    private var regionJob: Job? = null

    init { loadRegions() }

    fun loadRegions() {
        _state.value = _state.value.copy(loadingRegions = true, error = null)
        viewModelScope.launch {
            try {
                val regions = repository.fetchRegions()
                _state.value = _state.value.copy(loadingRegions = false, regions = regions)
                // Choosing the first region starts its station load. An empty region list leaves
                // `region` null and no stations are loaded.
                regions.firstOrNull()?.let { selectRegion(it.region) }
            } catch (e: Exception) {
                _state.value = _state.value.copy(loadingRegions = false, error = e.message ?: "Не удалось загрузить регионы")
            }
        }
    }

    fun selectRegion(region: String) {
        _state.value = _state.value.copy(region = region, loadingStations = true, error = null)
        // A region picked before the last one loaded cancels that load, so its stations can't
        // land under this region.
        regionJob?.cancel()
        regionJob = viewModelScope.launch {
            try {
                val stations = repository.fetchByRegion(region)
                // The cache is refreshed before `apply` so the overlay uses current reports. If
                // the refresh fails, the stations just fetched are dropped and the error branch
                // runs.
                community.refreshIfStale()
                _state.value = _state.value.copy(
                    loadingStations = false,
                    stations = community.apply(stations),
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a load replaced by a newer selection leaves
                // `loadingStations` and `error` for the newer load to set.
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(loadingStations = false, error = e.message ?: "Не удалось загрузить АЗС")
            }
        }
    }

    fun setSearch(value: String) {
        _state.value = _state.value.copy(search = value)
        // A pending search is cancelled even when the new text is too short. Without this, an
        // older result could arrive after the results were cleared.
        searchJob?.cancel()
        val q = value.trim()
        if (q.length < 3) {
            _state.value = _state.value.copy(searchResults = emptyList(), searching = false)
            return
        }
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the previous job. The repository is therefore queried only
            // once typing has paused for 350 ms.
            delay(350)
            _state.value = _state.value.copy(searching = true)
            try {
                val results = repository.searchStations(q, 100)
                community.refreshIfStale()
                _state.value = _state.value.copy(searchResults = community.apply(results), searching = false, error = null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed search shows its message in place of the list until a search succeeds or
                // a region loads.
                _state.value = _state.value.copy(searching = false, error = e.message ?: "Не удалось выполнить поиск")
            }
        }
    }

    fun setFuel(fuel: FuelKind?) {
        _state.value = _state.value.copy(fuel = fuel)
    }

    fun toggleOnlyAvailable() {
        // Only the flag changes; `visible` applies the new filter the next time it is read.
        _state.value = _state.value.copy(onlyAvailable = !_state.value.onlyAvailable)
    }
}
