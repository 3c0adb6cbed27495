/*
 * Shows a searchable, filterable list of fuel stations driven by the state flow of a
 * StationsViewModel. StationListScreen collects that state and sends every user input back to the
 * model: search text, the availability toggle, the fuel choice and the region pick. It then draws
 * one of four bodies: a spinner, an error text, an empty message or the lazy list. The only local
 * state is whether the region picker sheet is open. Chip and StationRow are private drawing
 * helpers, and StationRow reports taps through onOpenDetail.
 */
package ru.renvetia.ui.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.renvetia.domain.FuelKind
import ru.renvetia.domain.QueueLevel
import ru.renvetia.domain.Station
import ru.renvetia.ui.components.BrandLogo
import ru.renvetia.ui.components.StatusBadge
import ru.renvetia.ui.theme.accent
import ru.renvetia.ui.theme.canvasTop
import ru.renvetia.ui.theme.positive
import ru.renvetia.ui.theme.surface
import ru.renvetia.ui.theme.textPrimary
import ru.renvetia.ui.theme.textSecondary
import ru.renvetia.ui.theme.textTertiary
import ru.renvetia.ui.theme.warning

/**
 * The default model comes from viewModel(), so recompositions reuse one scoped instance; a caller
 * can pass its own instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationListScreen(
    onOpenDetail: (Station) -> Unit,
    model: StationsViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each read through this delegate
    // subscribes the composition to the latest state.
    val state by model.state.collectAsStateWithLifecycle()
    // This uses remember rather than rememberSaveable, so an open picker closes again after a
    // configuration change.
    var showRegionPicker by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            "Бензокарта",
                            fontWeight = FontWeight.Bold,
                            color = textPrimary,
                            fontSize = 22.sp,
                        )
                        Text(
                            "Наличие бензина на АЗС · открытые данные",
                            fontSize = 12.sp,
                            color = textSecondary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = canvasTop),
            )
        },
        containerColor = canvasTop,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Region selector button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null region shows the placeholder. Clip comes before background so the fill is
                // rounded, and clickable comes before padding so the padded area also takes taps.
                Text(
                    text = state.region ?: "Выберите регион",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(surface)
                        .clickable { showRegionPicker = true }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(8.dp))
                // Only the pill opens the picker; this arrow has no click handler.
                Text("▾", color = textSecondary, fontSize = 14.sp)
            }

            Spacer(Modifier.height(8.dp))

            // The field shows state.search, so typed text appears only after setSearch updates the
            // model's state.
            OutlinedTextField(
                value = state.search,
                onValueChange = model::setSearch,
                placeholder = { Text("Поиск: АИ-95, ТЦ, адрес") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 0.dp),
            )

            Spacer(Modifier.height(8.dp))

            // Because horizontalScroll comes before padding, the 16dp inset scrolls along with the
            // chips.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Chip(
                    label = "Есть бензин",
                    selected = state.onlyAvailable,
                    selectedColor = positive,
                    onClick = model::toggleOnlyAvailable,
                )
                // With spacedBy(8.dp) on both sides, this spacer makes the gap after the
                // availability chip 8 + 2 + 8 = 18dp, against 8dp between the other chips.
                Spacer(Modifier.width(2.dp))
                // This chip is lit exactly when no fuel filter is set, and tapping it clears the
                // filter.
                Chip(
                    label = "Все",
                    selected = state.fuel == null,
                    selectedColor = accent,
                    onClick = { model.setFuel(null) },
                )
                // Each FuelKind entry gets one chip, in declaration order. Tapping the chip
                // already selected sends null, so with fuel = kind a second tap lights "Все"
                // again.
                FuelKind.entries.forEach { kind ->
                    Chip(
                        label = kind.title,
                        selected = state.fuel == kind,
                        selectedColor = accent,
                        onClick = { model.setFuel(if (state.fuel == kind) null else kind) },
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // Branch order sets priority: any loading flag shows the spinner even if an error
                // is set, and an error hides the empty message.
                when {
                    state.loadingRegions || state.loadingStations ->
                        CircularProgressIndicator(modifier = Modifier.padding(top = 40.dp), color = accent)

                    // A delegated property can't be smart-cast, so orEmpty gives Text a non-null
                    // String even after the null check.
                    state.error != null -> Text(
                        state.error.orEmpty(),
                        modifier = Modifier.padding(32.dp),
                        color = textSecondary,
                    )

                    state.visible.isEmpty() -> Text(
                        "Ничего не найдено",
                        modifier = Modifier.padding(top = 40.dp),
                        color = textSecondary,
                    )

                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keys tie item state to station ids across reorders. LazyColumn needs
                        // every id in visible to be unique.
                        items(state.visible, key = { it.id }) { station ->
                            StationRow(station = station, onClick = { onOpenDetail(station) })
                        }
                    }
                }
            }
        }
    }

    // The sheet is drawn outside the Scaffold. The flag is cleared only through onDismiss;
    // selectRegion does not touch it here.
    if (showRegionPicker) {
        RegionPickerSheet(
            regions = state.regions,
            selected = state.region,
            onSelect = model::selectRegion,
            onDismiss = { showRegionPicker = false },
        )
    }
}

/**
 * A selected chip uses the given color with white text, and an unselected one uses surface with
 * primary text. The modifier order matches the region pill.
 */
@Composable
private fun Chip(
    label: String,
    selected: Boolean,
    selectedColor: Color,
    onClick: () -> Unit,
) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) selectedColor else surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Color.White else textPrimary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Draws one station as a full-width rounded card. The whole card is the click target and calls
 * onClick.
 */
@Composable
private fun StationRow(station: Station, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surface)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo is given the network even when it is empty.
        BrandLogo(network = station.network, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // If the name is empty and the network is not, the network appears both here and as
            // the title below.
            if (station.network.isNotEmpty()) {
                Text(
                    station.network,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = accent,
                )
            }
            Text(
                station.name.ifEmpty { station.network }.ifEmpty { "АЗС" },
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = textPrimary,
            )
            // Empty parts are dropped before joining, so region "R" with city "" gives "R", and
            // two empty values hide the line.
            val subtitle = listOf(station.region, station.city).filter { it.isNotEmpty() }.joinToString(", ")
            if (subtitle.isNotEmpty()) {
                Text(subtitle, fontSize = 13.sp, color = textSecondary)
            }
            if (station.address.isNotEmpty()) {
                Text(station.address, fontSize = 12.sp, color = textTertiary)
            }
            // The badge appears only for a known queue level other than NONE; the !! below relies
            // on this check.
            if (station.queue.let { it != null && it != QueueLevel.NONE }) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Очередь: ${station.queue!!.title}",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(warning.copy(alpha = 0.15f))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    color = warning,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The badge receives the station's overall availability and whether any fuel data is
        // known.
        StatusBadge(availability = station.overallAvailability, hasData = station.hasKnownFuels)
    }
}
