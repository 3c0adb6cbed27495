package ru.renvetia.domain

/** Исключённые регионы. */
object RegionPolicy {
    private val excludedKeywords = listOf(
        "крым", "севастоп", "донец", "луган", "запорож", "херсон"
    )

    /** true, если название региона содержит одно из исключённых ключевых слов. */
    fun isExcluded(region: String): Boolean {
        // Case-insensitive substring match on word stems, so inflected forms also match.
        val r = region.lowercase()
        return excludedKeywords.any { r.contains(it) }
    }
}
