/*
 * Serializable fuel status report; three of its properties use snake_case key names when
 * serialized.
 */
package ru.renvetia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only stationId, fuelKind and status must be supplied; all others default to null.
 */
@Serializable
data class FuelReportInsert(
    @SerialName("station_id") val stationId: String,
    @SerialName("fuel_kind") val fuelKind: String,
    val status: String,
    val restriction: String? = null,
    val queue: String? = null,
    @SerialName("limit_liters") val limitLiters: Int? = null,
    @SerialName("delivery_at") val deliveryAt: String? = null,
)
