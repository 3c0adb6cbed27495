/*
 * Newest community report for one fuel kind, plus how many reports confirm it.
 */
package ru.renvetia.domain

import java.time.Instant

data class CommunityFuelStatus(
    val fuelKind: FuelKind,
    val status: FuelAvailability,
    val restriction: String?,
    val limitLiters: Int?,
    val reportedAt: Instant,
    val confirmations: Int,
)
