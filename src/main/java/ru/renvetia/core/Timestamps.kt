/*
 * Turns stored timestamp strings into Instants and turns Instants into short Russian phrases for
 * elapsed or remaining time, with the word form chosen by plural.
 */
package ru.renvetia.core

import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/** Разбор и форматирование отметок времени. */
object Timestamps {
    fun parse(value: String?): Instant? {
        if (value.isNullOrBlank()) return null
        // Text with an explicit offset is tried first, then Instant.parse. Anything neither
        // accepts yields null instead of throwing.
        return runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(value) }.getOrNull()
    }

    /** Строка ISO-8601. */
    fun toIso(instant: Instant): String = instant.toString()

    /** Относительное время в прошлом: минуты, часы или дни назад. */
    fun relative(instant: Instant, now: Instant = Instant.now()): String {
        // Counts whole minutes, truncated. A future instant gives a negative count and therefore
        // reads "только что".
        val diffMin = ChronoUnit.MINUTES.between(instant, now)
        return when {
            diffMin < 1 -> "только что"
            diffMin < 60 -> "$diffMin ${plural(diffMin, "мин", "мин", "мин")} назад"
            diffMin < 60 * 24 -> {
                val h = diffMin / 60
                "$h ${plural(h, "час", "часа", "часов")} назад"
            }
            else -> {
                val d = diffMin / (60 * 24)
                "$d ${plural(d, "день", "дня", "дней")} назад"
            }
        }
    }

    /** Грубый эстимейт времени до момента в будущем. */
    fun until(instant: Instant, now: Instant = Instant.now()): String {
        val diffMin = ChronoUnit.MINUTES.between(now, instant)
        return when {
            diffMin <= 0 -> "вот-вот"
            diffMin < 60 -> "через ~$diffMin мин"
            else -> {
                // Adding 30 rounds to the nearest hour: 89 minutes gives 119/60 = 1, and 90
                // minutes gives 2.
                val h = (diffMin + 30) / 60
                "через ~$h ${plural(h, "час", "часа", "часов")}"
            }
        }
    }

    private fun plural(n: Long, one: String, few: String, many: String): String {
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            // Checked before the last digit, so 12 takes the many form while 21 takes the one form
            // and 23 takes the few form.
            mod100 in 11..14 -> many
            mod10 == 1L -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }

}
