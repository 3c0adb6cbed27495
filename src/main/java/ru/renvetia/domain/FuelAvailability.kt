/*
 * Fuel availability states, serialized under lowercase names. Each state carries a Russian display
 * title, a numeric rank and a wire string.
 */
package ru.renvetia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FuelAvailability {
    @SerialName("available") AVAILABLE,
    @SerialName("limited") LIMITED,
    @SerialName("unavailable") UNAVAILABLE,
    @SerialName("unknown") UNKNOWN;

    val title: String
        get() = when (this) {
            AVAILABLE -> "Есть"
            LIMITED -> "Ограниченно"
            UNAVAILABLE -> "Нет"
            UNKNOWN -> "Нет данных"
        }

    /**
     * Higher means better supply. UNKNOWN ranks above UNAVAILABLE, so missing data counts as
     * better than a reported shortage.
     */
    val rank: Int
        get() = when (this) {
            AVAILABLE -> 4
            LIMITED -> 3
            UNKNOWN -> 2
            UNAVAILABLE -> 1
        }

    /**
     * Holds the same strings as the SerialName annotations, so both must change together.
     */
    val wire: String
        get() = when (this) {
            AVAILABLE -> "available"
            LIMITED -> "limited"
            UNAVAILABLE -> "unavailable"
            UNKNOWN -> "unknown"
        }
}
