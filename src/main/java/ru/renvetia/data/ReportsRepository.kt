package ru.renvetia.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.renvetia.core.Analytics
import ru.renvetia.core.Supabase
import ru.renvetia.core.Timestamps
import ru.renvetia.domain.FuelReport
import ru.renvetia.domain.FuelReportRow

class ReportsRepository {

    private val db = Supabase.client

    /**
     * Последние отметки по одной АЗС из БД, от новых к старым.
     */
    suspend fun recentForStation(
        stationId: String,
        limit: Long = 200
    ): List<FuelReport> = withContext(Dispatchers.IO) {
        db.from("fuel_reports")
            .select {
                filter { eq("station_id", stationId) }
                order("created_at", Order.DESCENDING)
                // The limit applies after sorting, so the newest rows are kept; because mapNotNull
                // runs afterwards, fewer than limit reports can come back.
                limit(limit)
            }
            .decodeList<FuelReportRow>()
            .mapNotNull { it.toDomain() }
    }

    /**
     * Свежие отметки по всей сети за последние [hours] часов.
     */
    suspend fun recent(
        hours: Long = 24,
        limit: Long = 4000
    ): List<FuelReport> = withContext(Dispatchers.IO) {
        // For example, hours = 24 at noon gives a cutoff of noon the day before; gte keeps rows
        // exactly at the cutoff.
        val since = Timestamps.toIso(Instant.now().minus(hours, ChronoUnit.HOURS))
        db.from("fuel_reports")
            .select {
                filter { gte("created_at", since) }
                order("created_at", Order.DESCENDING)
                limit(limit)
            }
            .decodeList<FuelReportRow>()
            .mapNotNull { it.toDomain() }
    }

    suspend fun submit(rows: List<FuelReportInsert>) = withContext(Dispatchers.IO) {
        // An empty batch returns before any network call and records no event.
        if (rows.isEmpty()) return@withContext
        db.from("fuel_reports").insert(rows)
        // This is reached only if the insert returns without throwing.
        Analytics.track("report_submitted")
    }
}
