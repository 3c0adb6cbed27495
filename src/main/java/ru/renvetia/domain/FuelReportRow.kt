package ru.renvetia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import ru.renvetia.core.Timestamps

/**
 * Сигнал в сериализованном виде, метки времени — строками.
 *
 * Необязательные поля при отсутствии во входных данных получают null.
 */
@Serializable
data class FuelReportRow(
    val id: String,
    @SerialName("station_id") val stationId: String,
    @SerialName("fuel_kind") val fuelKind: FuelKind,
    val status: FuelAvailability,
    val restriction: String? = null,
    val queue: QueueLevel? = null,
    @SerialName("limit_liters") val limitLiters: Int? = null,
    @SerialName("delivery_at") val deliveryAt: String? = null,
    @SerialName("created_at") val createdAt: String,
) {
    /** Возвращает null, если [createdAt] не удаётся разобрать. */
    fun toDomain(): FuelReport? {
        // A row whose createdAt cannot be parsed yields no FuelReport at all, so callers must
        // expect null and drop or skip it.
        val created = Timestamps.parse(createdAt) ?: return null
        // deliveryAt is parsed without a fallback, so unlike createdAt it never causes the row to
        // be rejected.
        return FuelReport(
            id = id,
            stationId = stationId,
            fuelKind = fuelKind,
            status = status,
            restriction = restriction,
            queue = queue,
            limitLiters = limitLiters,
            deliveryAt = Timestamps.parse(deliveryAt),
            createdAt = created,
        )
    }
}
