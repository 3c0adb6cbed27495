package ru.renvetia.domain

import java.time.Instant

/**
 * Сигнал о наличии топлива на АЗС.
 */
data class FuelReport(
    val id: String,
    val stationId: String,
    val fuelKind: FuelKind,
    val status: FuelAvailability,
    val restriction: String?,
    val queue: QueueLevel?,
    val limitLiters: Int?,
    val deliveryAt: Instant?,
    val createdAt: Instant,
)
