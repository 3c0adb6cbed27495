package ru.renvetia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Одна АЗС со всеми её видами топлива и их остатками. */
@Serializable
data class Station(
    val id: String,
    val name: String = "",
    val network: String = "",
    val address: String = "",
    val region: String = "",
    val city: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val fuels: List<FuelOffering> = emptyList(),
    @SerialName("opening_hours") val openingHours: String? = null,
    /** Оценка очереди на АЗС — не сериализуется. */
    @Transient val queue: QueueLevel? = null,
) {
    /** Сводный статус — статус с наибольшим рангом среди видов топлива. */
    val overallAvailability: FuelAvailability
        get() = fuels.maxByOrNull { it.availability.rank }?.availability ?: FuelAvailability.UNKNOWN

    val hasKnownFuels: Boolean get() = fuels.isNotEmpty()

    /** Голоса сообщества поверх статусов видов топлива; виды, которых нет в списке, добавляются. */
    fun applyingCommunity(statuses: List<CommunityFuelStatus>): Station {
        // With no votes the same instance is returned.
        if (statuses.isEmpty()) return this
        // If one kind has several votes, associateBy keeps the last one in the list.
        val byKind = statuses.associateBy { it.fuelKind }
        val mergedFuels =
            fuels.map { offering ->
                byKind[offering.kind]?.let { offering.copy(availability = it.status) } ?: offering
            }
        val knownKinds = mergedFuels.map { it.kind }.toSet()
        // Kinds that only have community votes are appended after the existing ones.
        val extraFuels =
            statuses
                .filter { it.fuelKind !in knownKinds }
                .map { FuelOffering(it.fuelKind, it.status, null) }
        return copy(fuels = mergedFuels + extraFuels)
    }

    val sortedFuels: List<FuelOffering>
        get() = fuels.sortedBy { it.kind.ordinal }

    fun sells(kind: FuelKind): Boolean = fuels.any { it.kind == kind }

    /**
     * If a kind appears twice, the first entry wins; a kind that isn't listed gives UNKNOWN.
     */
    fun availability(kind: FuelKind): FuelAvailability =
        fuels.firstOrNull { it.kind == kind }?.availability ?: FuelAvailability.UNKNOWN

    /**
     * Подходит ли АЗС под фильтры: по виду топлива и/или по доступности.
     * onlyAvailable отсекает и «нет», и «нет данных» — проходят только AVAILABLE и LIMITED.
     */
    fun matchesFilter(fuel: FuelKind?, onlyAvailable: Boolean): Boolean =
        when {
            // A station that doesn't list the chosen kind fails even when onlyAvailable is false.
            fuel != null ->
                sells(fuel) && (
                    !onlyAvailable ||
                        availability(
                            fuel,
                        ).let { it == FuelAvailability.AVAILABLE || it == FuelAvailability.LIMITED }
                )
            // Without a fuel filter the best status among all fuels decides, so a station with an
            // empty fuel list counts as UNKNOWN and is dropped.
            onlyAvailable ->
                overallAvailability.let {
                    it == FuelAvailability.AVAILABLE || it == FuelAvailability.LIMITED
                }
            else -> true
        }
}
