/*
 * Serializable fuel entry whose availability defaults to UNKNOWN and price to null.
 */
package ru.renvetia.domain

import kotlinx.serialization.Serializable

@Serializable
data class FuelOffering(
    val kind: FuelKind,
    val availability: FuelAvailability = FuelAvailability.UNKNOWN,
    val price: Double? = null,
)
