package ru.renvetia.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.renvetia.data.ReportsRepository
import ru.renvetia.domain.CommunityFuelStatus
import ru.renvetia.domain.CommunityStatus
import ru.renvetia.domain.FuelReport
import ru.renvetia.domain.QueueLevel

class StationDetailViewModel(
    private val reports: ReportsRepository = ReportsRepository(),
) : ViewModel() {

    data class State(
        val loading: Boolean = true,
        val community: List<CommunityFuelStatus> = emptyList(),
        val reports: List<FuelReport> = emptyList(),
        val delivery: Instant? = null, // latest reported fuel delivery
        val queue: QueueLevel? = null,
        val queueReportedAt: Instant? = null,
        val limitLiters: Int? = null, // latest reported limit, liters
        val limitReportedAt: Instant? = null,
    ) {
        /** Count of raw reports. */
        val reportCount get() = reports.size
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    private var loadJob: Job? = null

    fun load(stationId: String) {
        // Resetting to a fresh State clears the previous station's data while this one loads, and
        // the previous load is cancelled so that its answer can't land over this one.
        _state.value = State(loading = true)
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Any exception from the fetch but cancellation becomes an empty list, so a failed
            // load ends in the same state as a station with no reports.
            val reports = try {
                this@StationDetailViewModel.reports.recentForStation(stationId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            // Each field is taken from the newest report (by createdAt) that carries it, so
            // delivery, queue and limit may come from different reports. Delivery is the
            // deliveryAt of the newest such report, not the latest deliveryAt.
            val latestDelivery = reports.filter { it.deliveryAt != null }.maxByOrNull { it.createdAt }
            val latestQueue = reports.filter { it.queue != null }.maxByOrNull { it.createdAt }
            val latestLimit = reports.filter { it.limitLiters != null }.maxByOrNull { it.createdAt }
            _state.value = State(
                loading = false,
                community = CommunityStatus.summarize(reports),
                reports = reports,
                delivery = latestDelivery?.deliveryAt,
                queue = latestQueue?.queue,
                queueReportedAt = latestQueue?.createdAt,
                limitLiters = latestLimit?.limitLiters,
                limitReportedAt = latestLimit?.createdAt,
            )
        }
    }
}
