/*
 * Reads rows from the stations table through the shared Supabase client on the IO dispatcher and
 * returns Station or RegionCount lists. Every query drops rows with an empty region or one
 * RegionPolicy.isExcluded rejects. This filtering runs on the client after the server applies the
 * limit, so a result can hold fewer rows than the limit. Region counts come from paging through
 * the region column alone.
 */
package ru.renvetia.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.renvetia.core.Supabase
import ru.renvetia.domain.RegionPolicy
import ru.renvetia.domain.Station

/**
 * Станции из таблицы «stations». Станции без региона и из исключённых
 * регионов отбрасываются.
 */
class StationsRepository {

    private val db = Supabase.client

    /**
     * Rows come ordered by region, then network, so the limit keeps the alphabetically first
     * regions.
     */
    suspend fun fetchStations(limit: Long = 300): List<Station> = withContext(Dispatchers.IO) {
        db.from("stations").select {
            order("region", Order.ASCENDING)
            order("network", Order.ASCENDING)
            limit(limit)
        }.decodeList<Station>()
            .filterNot { it.region.isEmpty() || RegionPolicy.isExcluded(it.region) }
    }

    /**
     * Станции в заданных границах по широте и долготе.
     * Отсеиваем станции без координат.
     */
    suspend fun fetchInBounds(
        minLat: Double, maxLat: Double, minLon: Double, maxLon: Double,
        limit: Long = 800,
    ): List<Station> = withContext(Dispatchers.IO) {
        db.from("stations").select {
            // The four conditions are combined with AND, and each bound is inclusive.
            filter {
                gte("latitude", minLat)
                lte("latitude", maxLat)
                gte("longitude", minLon)
                lte("longitude", maxLon)
            }
            limit(limit)
        }.decodeList<Station>()
            .filterNot { it.region.isEmpty() || RegionPolicy.isExcluded(it.region) }
            .filter { it.latitude != null && it.longitude != null }
    }

    /** «Все регионы»: все регионы с количеством станций, постранично по 1000 строк. */
    suspend fun fetchRegions(): List<RegionCount> = withContext(Dispatchers.IO) {
        // Maps each kept region to its number of stations; excluded or empty regions never get a
        // key.
        val counts = HashMap<String, Int>()
        var offset = 0L
        val page = 1000L
        while (true) {
            val batch = db.from("stations").select(Columns.list("region")) {
                order("region", Order.ASCENDING)
                // range is inclusive at both ends, hence page - 1: the first page is rows 0 to
                // 999.
                range(offset, offset + page - 1)
            }.decodeList<RegionRow>()
            for (row in batch) {
                val r = row.region
                if (r.isNotEmpty() && !RegionPolicy.isExcluded(r)) {
                    counts[r] = (counts[r] ?: 0) + 1
                }
            }
            // A short page ends the loop: 2500 rows give pages of 1000, 1000 and 500, and the 500
            // stops it. An exact multiple of 1000 costs one extra empty request.
            if (batch.size < page) break
            offset += page
        }
        // Largest count first.
        counts.map { RegionCount(it.key, it.value) }.sortedByDescending { it.count }
    }

    /**
     * The server filters by region, but the client filter still runs, so an excluded region yields
     * an empty list.
     */
    suspend fun fetchByRegion(region: String, limit: Long = 1000): List<Station> =
        withContext(Dispatchers.IO) {
            db.from("stations").select {
                filter { eq("region", region) }
                order("network", Order.ASCENDING)
                limit(limit)
            }.decodeList<Station>().filterNot { it.region.isEmpty() || RegionPolicy.isExcluded(it.region) }
        }

    /** Поиск по сети / адресу / городу / названию (ilike). */
    suspend fun searchStations(query: String, limit: Long = 100): List<Station> =
        withContext(Dispatchers.IO) {
            // Заменяем спецсимволы фильтра PostgREST пробелами, чтобы ввод не сломал запрос.
            val q = query.replace(Regex("[,()%*]"), " ").trim()
            // Inputs shorter than two characters after cleaning, such as "a," becoming "a", skip
            // the query.
            if (q.length < 2) return@withContext emptyList()
            // Wrapping q in % lets ilike match it anywhere in a column, ignoring case.
            val pattern = "%$q%"
            db.from("stations").select {
                filter {
                    or {
                        ilike("name", pattern)
                        ilike("address", pattern)
                        ilike("city", pattern)
                        ilike("network", pattern)
                    }
                }
                limit(limit)
            }.decodeList<Station>().filterNot { it.region.isEmpty() || RegionPolicy.isExcluded(it.region) }
        }
}
