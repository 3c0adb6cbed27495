package ru.renvetia.domain

/**
 * Репутация пользователя: сколько всего отметок он подал, сколько за эту неделю
 * и на скольких разных АЗС, плюс разбивка по сетям, из которой считаются ордена.
 */
data class UserReputation(
    val totalReports: Int,
    val reportsThisWeek: Int,
    val distinctStations: Int,
    /** Разбивка по сетям — отсюда и ордена. */
    val networks: List<NetworkTally>,
) {
    /**
     * Level, bonuses and orders are recomputed from the stored counts on every read, so they never
     * drift from them; for example, 7 reports give 70 bonuses.
     */
    val level: ReputationLevel get() = ReputationLevel.forReports(totalReports)

    /** Каждая подача — +10 бонусов. */
    val bonuses: Int get() = totalReports * 10

    /** Сети, где орден уже получен. */
    val earnedOrders: List<NetworkTally> get() = networks.filter { it.ordenEarned }

    /** Ближайший следующий орден (в начатой, но ещё не закрытой сети); null — если таких сетей нет. */
    val nextOrder: NetworkTally? get() =
        networks.filter { !it.ordenEarned && it.stations > 0 }.minByOrNull { it.stationsToOrden }
}
