/*
 * Draws the round gold medals of the profile screen: a level emblem showing the level's emoji and
 * stars, and a brand badge that fades when inactive. Both use one shared gold gradient, so their
 * rings match.
 */
package ru.renvetia.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.renvetia.domain.ReputationLevel
import ru.renvetia.ui.components.BrandLogo

private val Gold = Color(0xFFF2C14E)
private val GoldDark = Color(0xFFB8860B)
private val goldRing = Brush.linearGradient(listOf(Gold, GoldDark))

/** Большая медаль уровня + ★★★ под ней. */
@Composable
fun LevelEmblem(level: ReputationLevel, size: Dp = 116.dp) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // The full-size gold disc is drawn first, and the smaller dark disc on top leaves a ring:
        // at 116 dp the inner disc is 95.12 dp, so the ring is about 10.4 dp wide.
        Box(Modifier.size(size).clip(CircleShape).background(goldRing))
        Box(
            Modifier.size(size * 0.82f).clip(CircleShape).background(Color(0xFF2A2010)),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The emoji scales with the medal, so 116 dp gives 34.8 sp.
                Text(level.emoji, fontSize = (size.value * 0.30f).sp)
                // The stars value must not be negative, because repeat throws on a negative count;
                // zero gives an empty line.
                Text(
                    "★".repeat(level.stars),
                    color = Gold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Круглый значок-медаль бренда. */
@Composable
fun BrandOrden(network: String, active: Boolean, size: Dp = 64.dp) {
    Box(
        Modifier
            .size(size)
            .alpha(if (active) 1f else 0.35f)
            .clip(CircleShape)
            .background(goldRing),
        contentAlignment = Alignment.Center,
    ) {
        // The logo is 68% of the badge, so 64 dp gives 43.52 dp.
        BrandLogo(network = network, size = size * 0.68f)
    }
}
