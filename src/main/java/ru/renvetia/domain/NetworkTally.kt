package ru.renvetia.domain

/**
 * Прогресс сети к значку «Орден Бензо»: сколько отзывов и сколько станций отмечено.
 * Порог — [ORDEN_THRESHOLD] станций.
 */
data class NetworkTally(
    val network: String,
    val reports: Int,
    val stations: Int,
) {
    /** Значок получен: отмечено не меньше [ORDEN_THRESHOLD] станций. */
    val ordenEarned: Boolean get() = stations >= ORDEN_THRESHOLD

    /** Сколько станций ещё нужно отметить до порога. */
    val stationsToOrden: Int get() = (ORDEN_THRESHOLD - stations).coerceAtLeast(0)

    companion object {
        // At one station, stationsToOrden is 2; at three or more it stays 0 and the badge is
        // earned.
        const val ORDEN_THRESHOLD = 3
    }
}
