/*
 * Four queue-wait estimates, each with a full label, a lower-case phrase for use inside sentences,
 * and a wire string matching its serialized name.
 */
package ru.renvetia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Оценка времени ожидания в очереди на станции.
 */
@Serializable
enum class QueueLevel {
    @SerialName("none") NONE,
    @SerialName("min15") MIN15,
    @SerialName("min30") MIN30,
    @SerialName("hour") HOUR;

    val title: String get() = when (this) {
        NONE -> "Нет очереди"
        MIN15 -> "~15 мин"
        MIN30 -> "~30 мин"
        HOUR -> "Больше часа"
    }

    val shortTitle: String get() = when (this) {
        NONE -> "без очереди"
        MIN15 -> "очередь ~15 мин"
        MIN30 -> "очередь ~30 мин"
        HOUR -> "очередь больше часа"
    }

    val wire: String get() = when (this) {
        NONE -> "none"
        MIN15 -> "min15"
        MIN30 -> "min30"
        HOUR -> "hour"
    }
}
