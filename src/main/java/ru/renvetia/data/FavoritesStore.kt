/*
 * Keeps favourite stations as an in-memory StateFlow mirrored to SharedPreferences as one JSON
 * list. init must run before toggle, since it binds prefs and loads the saved list; persist would
 * otherwise hit an uninitialized lateinit. toggle removes a station by id or puts a name/network
 * snapshot at the front, then rewrites the whole list.
 */
package ru.renvetia.data

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import ru.renvetia.domain.Station

/**
 * Хранит избранные АЗС локально (SharedPreferences, JSON).
 */
object FavoritesStore {
    private const val PREFS = "benzo_prefs"
    private const val KEY = "benzo_favorites"
    /**
     * Extra fields in saved JSON are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _favorites = MutableStateFlow<List<FavoriteStation>>(emptyList())
    val favorites: StateFlow<List<FavoriteStation>> = _favorites.asStateFlow()

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _favorites.value = load()
    }

    fun isFavorite(id: String): Boolean = _favorites.value.any { it.id == id }

    fun toggle(station: Station) {
        val current = _favorites.value
        _favorites.value = if (current.any { it.id == station.id }) {
            current.filterNot { it.id == station.id }
        } else {
            listOf(FavoriteStation(station.id, station.network, station.name)) + current
        }
        persist()
    }

    /** Множество id избранных АЗС. */
    fun ids(): Set<String> = _favorites.value.map { it.id }.toSet()

    /**
     * A missing key gives null and a decode error is caught; both end as an empty list.
     */
    private fun load(): List<FavoriteStation> = runCatching {
        prefs.getString(KEY, null)?.let {
            json.decodeFromString(ListSerializer(FavoriteStation.serializer()), it)
        }
    }.getOrNull().orEmpty()

    private fun persist() {
        prefs.edit().putString(
            KEY,
            json.encodeToString(ListSerializer(FavoriteStation.serializer()), _favorites.value)
        ).apply()
    }
}
