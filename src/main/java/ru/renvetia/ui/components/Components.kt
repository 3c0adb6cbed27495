/*
 * Provides three stateless Compose pieces for screens: a brand logo tile, a fuel availability
 * badge and a rounded section card. The logo asks BrandLogos for a URL per network and loads it
 * with Coil's AsyncImage. The badge maps a FuelAvailability and a data flag to a theme colour and
 * title. The badge and card sit on the theme surface; the logo tile is white.
 */
package ru.renvetia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import ru.renvetia.core.BrandLogos
import ru.renvetia.domain.FuelAvailability
import ru.renvetia.ui.theme.FuelAvailabilityColor
import ru.renvetia.ui.theme.surface
import ru.renvetia.ui.theme.textTertiary

/** Логотип бренда сети; если адреса логотипа нет, показывается значок заправки. */
@Composable
fun BrandLogo(network: String, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    val url = BrandLogos.url(network)
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            // The image takes 78% of the tile, so a 44.dp tile shows about a 34.3.dp image with a
            // white margin, and Fit keeps its aspect ratio.
            AsyncImage(
                model = url,
                contentDescription = network,
                modifier = Modifier.size(size * 0.78f),
                contentScale = ContentScale.Fit,
            )
        } else {
            // The glyph size is half the tile's dp value read as sp, so 44.dp gives 22.sp.
            Text("\u26fd", fontSize = (size.value * 0.5f).sp)
        }
    }
}

@Composable
fun StatusBadge(availability: FuelAvailability, hasData: Boolean, modifier: Modifier = Modifier) {
    // Without data, both colour and title ignore availability, so these two checks must stay in
    // step.
    val color = if (hasData) FuelAvailabilityColor(availability.rank) else textTertiary
    val title = if (hasData) availability.title else "Нет данных"
    // RoundedCornerShape(50) is a percentage, giving fully round ends; clipping before background
    // shapes the fill, and padding after it insets the text.
    Text(
        text = title,
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(surface)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** A full-width rounded card on the raised surface, as the detail and profile screens group their content. */
@Composable
fun Section(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters: clip, then background, then padding, so content sits 14.dp inside
    // the filled card.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surface)
            .padding(14.dp),
        content = content,
    )
}
