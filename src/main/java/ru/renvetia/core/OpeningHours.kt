package ru.renvetia.core

/**
 * Часы работы из OSM opening_hours ("Mo-Fr 07:00-22:00; Sa-Su 08:00-21:00")
 * в человекочитаемый вид. Сложные правила (sunrise-sunset, праздники) -
 * как есть.
 */
object OpeningHours {
    private val days = listOf(
        "Mo" to "Пн", "Tu" to "Вт", "We" to "Ср", "Th" to "Чт",
        "Fr" to "Пт", "Sa" to "Сб", "Su" to "Вс",
    )

    fun humanize(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        if (s == "24/7") return "Круглосуточно"
        // This is a plain substring replacement in list order. The Cyrillic results never match a
        // later key, and unrecognised tokens pass through unchanged.
        return days.fold(s) { acc, (eng, ru) -> acc.replace(eng, ru) }
    }
}
