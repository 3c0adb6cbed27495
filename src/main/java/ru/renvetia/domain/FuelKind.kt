/*
 * Fuel grades with lowercase serial names, Russian display titles and matching wire strings.
 * Declaration order also fixes the order of summarized community statuses.
 */
package ru.renvetia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FuelKind {
    @SerialName("ai92") AI92,
    @SerialName("ai95") AI95,
    @SerialName("ai98") AI98,
    @SerialName("ai100") AI100,
    @SerialName("diesel") DIESEL,
    @SerialName("gas") GAS;

    val title: String
        get() = when (this) {
            AI92 -> "АИ-92"
            AI95 -> "АИ-95"
            AI98 -> "АИ-98"
            AI100 -> "АИ-100"
            DIESEL -> "ДТ"
            GAS -> "Газ"
        }

    /**
     * Must stay equal to the SerialName values above.
     */
    val wire: String
        get() = when (this) {
            AI92 -> "ai92"
            AI95 -> "ai95"
            AI98 -> "ai98"
            AI100 -> "ai100"
            DIESEL -> "diesel"
            GAS -> "gas"
        }
}
