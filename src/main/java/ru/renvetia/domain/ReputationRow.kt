/*
 * Deserializes the server's reputation row, with missing fields defaulting to zero or an empty
 * list, and converts it to the domain UserReputation.
 */
package ru.renvetia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Строка репутации пользователя в том виде, в каком она приходит с сервера. */
@Serializable
data class ReputationRow(
    @SerialName("total_reports") val totalReports: Int = 0,
    @SerialName("reports_this_week") val reportsThisWeek: Int = 0,
    @SerialName("distinct_stations") val distinctStations: Int = 0,
    @SerialName("top_networks") val topNetworks: List<NetworkTallyRow> = emptyList(),
) {
    fun toDomain() = UserReputation(
        totalReports = totalReports,
        reportsThisWeek = reportsThisWeek,
        distinctStations = distinctStations,
        networks = topNetworks.map {
            // Arguments are passed by position, so their order must match NetworkTally's
            // constructor parameters.
            NetworkTally(
                it.network,
                it.reports,
                it.stations,
            )
        },
    )
}
