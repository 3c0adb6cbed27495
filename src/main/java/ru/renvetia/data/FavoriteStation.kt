package ru.renvetia.data

import kotlinx.serialization.Serializable

/** Избранная АЗС. Снимок её имени/сети. */
@Serializable
data class FavoriteStation(
    val id: String,
    val network: String = "",
    val name: String = ""
)
