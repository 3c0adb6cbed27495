/*
 * Maps a report count to one of five reputation levels, each carrying its floor, the next level's
 * floor, stars, emoji and perk text. forReports picks the level, and progress then measures how
 * far the count has moved from that level's floor toward nextThreshold.
 */
package ru.renvetia.domain

/**
 * Уровни репутации по числу отметок.
 */
enum class ReputationLevel(
    val title: String,
    /** Нижняя граница уровня (мин. отметок). */
    val floor: Int,
    /** Следующая граница, null — максимум. */
    val nextThreshold: Int?,
    val stars: Int,
    val emoji: String,
    /** Что даёт ступень. */
    val perk: String,
) {
    STARTER(
        title = "Ключ на старт", floor = 0, nextThreshold = 10, stars = 1, emoji = "🔑",
        perk = "Базовое начисление бонусов",
    ),
    ENROUTE(
        title = "На маршруте", floor = 10, nextThreshold = 30, stars = 2, emoji = "🚚",
        perk = "+10% начисление за отметку о наличии топлива",
    ),
    TURBO(
        title = "Турбонадув", floor = 30, nextThreshold = 50, stars = 3, emoji = "⚡",
        perk = "+20% начисление за отметку, ранний доступ к акциям",
    ),
    BOOST(
        title = "Форсаж", floor = 50, nextThreshold = 100, stars = 4, emoji = "🏎️",
        perk = "+30% начисление за отметку, повышенный кэшбэк у партнёров",
    ),
    LEGEND(
        title = "Легенда трассы", floor = 100, nextThreshold = null, stars = 5, emoji = "🏆",
        perk = "+40% начисление, эксклюзивные акции, приоритетная поддержка",
    );

    /** Прогресс внутри уровня, 0..1. */
    fun progress(reports: Int): Float {
        // LEGEND has no next threshold, so progress is always full at the top.
        val next = nextThreshold ?: return 1f
        val span = (next - floor).toFloat()
        // Guards against division by zero should a threshold equal its floor.
        if (span <= 0f) return 1f
        // Example: ENROUTE with 20 reports gives (20-10)/20 = 0.5; counts outside the span clamp
        // to 0 or 1.
        return ((reports - floor) / span).coerceIn(0f, 1f)
    }

    companion object {
        /** The highest level whose floor the count has reached, so forReports and progress agree. */
        fun forReports(reports: Int): ReputationLevel = when {
            // Checks run from the highest floor down, so 30 reports stops at TURBO.
            reports >= LEGEND.floor -> LEGEND
            reports >= BOOST.floor -> BOOST
            reports >= TURBO.floor -> TURBO
            reports >= ENROUTE.floor -> ENROUTE
            else -> STARTER
        }
    }
}
