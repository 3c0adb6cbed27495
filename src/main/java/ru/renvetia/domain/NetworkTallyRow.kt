/*
 * Serializable row of per-network counts; defaults let missing fields decode.
 */
package ru.renvetia.domain

import kotlinx.serialization.Serializable

@Serializable
data class NetworkTallyRow(
    val network: String = "",
    val reports: Int = 0,
    val stations: Int = 0,
)
