/*
 * Maps a fuel-station network name to a logo image URL taken from a fixed table of Wikimedia
 * Commons file links, returning null for any name not in the table. Lookup only trims and
 * lowercases its input, so every key must already be stored trimmed and in lowercase to ever
 * match.
 */
package ru.renvetia.core

/**
 * Логотипы известных сетей АЗС — Wikimedia Commons.
 * Для неизвестной сети возвращается null.
 */
object BrandLogos {
    /**
     * Two spellings, with and without an inner space, point to the same image because lookup
     * leaves inner spaces untouched.
     */
    private val byName: Map<String, String> = mapOf(
        "лукойл" to "https://commons.wikimedia.org/wiki/Special:FilePath/Lukoil_company_logo.svg?width=160",
        "газпромнефть" to "https://commons.wikimedia.org/wiki/Special:FilePath/Gazprom_logo_in_russian_languaje.svg?width=160",
        "газпром нефть" to "https://commons.wikimedia.org/wiki/Special:FilePath/Gazprom_logo_in_russian_languaje.svg?width=160",
        "роснефть" to "https://commons.wikimedia.org/wiki/Special:FilePath/Rosneft_201x_logo.svg?width=160",
        "teboil" to "https://commons.wikimedia.org/wiki/Special:FilePath/Teboil_logo.svg?width=160",
        "татнефть" to "https://commons.wikimedia.org/wiki/Special:FilePath/Tatneft_Logo.svg?width=160",
        "сургутнефтегаз" to "https://commons.wikimedia.org/wiki/Special:FilePath/Emblemo_de_Surgutneftegazo_en_2006.gif?width=160",
        "shell" to "https://commons.wikimedia.org/wiki/Special:FilePath/Shell_wordmark_2019.svg?width=160",
        "башнефть" to "https://commons.wikimedia.org/wiki/Special:FilePath/Bashneft_logo.svg?width=160",
    )

    /**
     * Example: "  ABC " becomes "abc", which has no entry, so the result is null.
     */
    fun url(network: String): String? = byName[network.trim().lowercase()]
}
