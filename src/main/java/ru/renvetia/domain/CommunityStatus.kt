/*
 * Collapses fuel reports into one status per fuel kind. Each status is taken from the newest
 * report, and the results are ordered by FuelKind declaration order.
 */
package ru.renvetia.domain

object CommunityStatus {
    fun summarize(reports: List<FuelReport>): List<CommunityFuelStatus> =
        reports.groupBy { it.fuelKind }.mapNotNull { (fuel, rows) ->
            val latest = rows.maxByOrNull { it.createdAt } ?: return@mapNotNull null
            CommunityFuelStatus(
                fuelKind = fuel,
                status = latest.status,
                restriction = latest.restriction,
                limitLiters = latest.limitLiters,
                reportedAt = latest.createdAt,
                confirmations = rows.count { it.status == latest.status },
            )
        }.sortedBy { it.fuelKind.ordinal }
}
