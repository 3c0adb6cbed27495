package ru.renvetia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Palette ───────────────────────────────────────────────────────
/** Global canvas — the background gradient tops out here. */
val canvasTop = Color(0xFF0F1319)

/** Standard raised surface (fuel cards, primary buttons). */
val surface = Color(0xFF161B22)

/** Secondary surface (history rows, inputs, pickers). */
val surfaceSecondary = Color(0xFF1E252E)

/** Hairline divider. */
val border = Color(0xFF2A313B)

/** Text tiers, light text against graphite. */
val textPrimary = Color(0xFFF2F4F8)
val textSecondary = Color(0xFF9BA3AF)
val textTertiary = Color(0xFF6B7280)

/** The single warm accent. */
val accent = Color(0xFFFF8A3D)
val accentSoft = Color(0xFF3A2412)

/** The app is always dark — one scheme, no switching. */
private val DarkColors = darkColorScheme(
    primary = accent,
    onPrimary = Color.White,
    background = canvasTop,
    onBackground = textPrimary,
    surface = surface,
    onSurface = textPrimary,
)

@Composable
fun RenvetiaTheme(content: @Composable () -> Unit) {
    // Only primary, background, surface and their on-colors are overridden; every other Material
    // role keeps the darkColorScheme default.
    MaterialTheme(
        colorScheme = DarkColors,
        content = content,
    )
}

/**
 * Semantic colors for fuel availability: green in stock, red out.
 * Rank: 1 out · 3 limited · 4 unlimited; anything else is unknown.
 */
val positive = Color(0xFF3FB36B) // in stock (unlimited)
val warning = Color(0xFFE0A73A)  // limits
val negative = Color(0xFFE0524A) // out
/**
 * Same value as textTertiary but a separate constant, so changing one leaves the other as it is.
 */
val neutral = Color(0xFF6B7280)  // no information

/** Availability color by rank; rank 1 reads [negative]. */
fun FuelAvailabilityColor(rank: Int): Color = when (rank) {
    4 -> positive
    3 -> warning
    // Rank 2 has no branch, so it reads neutral, the same as an unknown rank.
    1 -> negative
    else -> neutral
}
