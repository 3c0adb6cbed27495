package ru.renvetia.data

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CancellationException

import ru.renvetia.domain.CommunityFuelStatus
import ru.renvetia.domain.CommunityStatus
import ru.renvetia.domain.QueueLevel
import ru.renvetia.domain.Station

/**
 * Loads the recent community reports and keeps them for a short time, so the
 * stations reflect reports without extra requests per station. Does nothing
 * when the reports can't be loaded.
 *
 * Applies BOTH fuel availability and queue level so that the station state
 * is driven from ONE source of truth, summarized by [CommunityStatus].
 */
class CommunityReportsCache(private val reports: ReportsRepository = ReportsRepository()) {

    private var fetchedAt: Instant? = null
    private var byStation: Map<String, List<CommunityFuelStatus>> = emptyMap()
    private var queueByStation: Map<String, QueueLevel> = emptyMap()
    private val ttlSeconds = 2 * 60L

    suspend fun refreshIfStale() {
        val now = Instant.now()
        val last = fetchedAt
        // A failed load leaves fetchedAt untouched, so the next call retries instead of waiting
        // out the 120-second TTL.
        if (last != null && ChronoUnit.SECONDS.between(last, now) < ttlSeconds) return
        // On a load error the previous maps stay in place, so apply keeps using the last good
        // data; a cancelled caller stays cancelled.
        val list = runCatching { reports.recent() }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return
        val grouped = list.groupBy { it.stationId }
        byStation = grouped.mapValues { (_, reps) -> CommunityStatus.summarize(reps) }
        // Latest non-NONE queue per station from fresh reports (within 6 hours).
        val cutoff = now.minus(6, ChronoUnit.HOURS)
        // Stations whose reports are all older than six hours, have no queue or report NONE are
        // left out, and apply then clears their queue.
        queueByStation = grouped.mapNotNull { (stationId, reps) ->
            val latest = reps
                .filter { it.createdAt.isAfter(cutoff) && it.queue != null && it.queue != QueueLevel.NONE }
                .maxByOrNull { it.createdAt }
            if (latest?.queue != null) stationId to latest.queue else null
        }.toMap()
        fetchedAt = now
    }

    fun apply(stations: List<Station>): List<Station> {
        // The list is returned as is only when both maps are empty.
        if (byStation.isEmpty() && queueByStation.isEmpty()) return stations
        return stations.map { station ->
            val fuel = byStation[station.id]?.let { station.applyingCommunity(it) } ?: station
            // Stations without fresh queue data get no queue.
            fuel.copy(queue = queueByStation[station.id])
        }
    }
}
