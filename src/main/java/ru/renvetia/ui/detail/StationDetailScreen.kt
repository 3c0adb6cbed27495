/*
 * Shows one station's page on top of the tabs. The header has the logo, name, place and hours,
 * followed by an availability badge with a favourite toggle, the fuel list with drivers' reports,
 * queue, limit and delivery facts, and the controls for reporting. Data comes from
 * StationDetailViewModel's state. It is loaded by station id on entry and loaded again through
 * `reload` after either report path submits. Favourites come from FavoritesStore and the session
 * from AuthViewModel. Three local flags open the situation, sign-in and detailed-report sheets
 * drawn after the column, and a successful sign-in goes straight on to the report sheet.
 */
package ru.renvetia.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.renvetia.core.OpeningHours
import ru.renvetia.core.Timestamps
import ru.renvetia.data.FavoritesStore
import ru.renvetia.domain.Station
import ru.renvetia.ui.auth.AuthViewModel
import ru.renvetia.ui.auth.SignInSheet
import ru.renvetia.ui.components.BrandLogo
import ru.renvetia.ui.components.Section
import ru.renvetia.ui.components.StatusBadge
import ru.renvetia.ui.theme.FuelAvailabilityColor
import ru.renvetia.ui.theme.accent
import ru.renvetia.ui.theme.canvasTop
import ru.renvetia.ui.theme.surface
import ru.renvetia.ui.theme.textPrimary
import ru.renvetia.ui.theme.textSecondary
import ru.renvetia.ui.theme.textTertiary
import ru.renvetia.ui.theme.warning

/** Карточка АЗС поверх вкладок: топливо, отметки водителей, отметка о ситуации. */
@Composable
fun StationDetailScreen(
    station: Station,
    onBack: () -> Unit,
    model: StationDetailViewModel = viewModel(),
    authModel: AuthViewModel = viewModel(),
) {
    // Both view-model states are collected only while the lifecycle is at least STARTED, so the
    // screen shows the last value it got while it was in the background.
    val state by model.state.collectAsStateWithLifecycle()
    val authState by authModel.state.collectAsStateWithLifecycle()
    // Collected so that the toggle below recomposes when the favourites change.
    val favorites by FavoritesStore.favorites.collectAsStateWithLifecycle()
    // Stations are matched by id, not by equality, so a favourite saved with older fields still
    // counts as this station.
    val isFavorite = favorites.any { it.id == station.id }
    // These flags live only as long as this composition; each sheet below clears its own flag when
    // dismissed.
    var showSituation by remember { mutableStateOf(false) }
    var showSignIn by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    // The same lambda goes to both ReportComposer and ReportSheet, so whichever one submits, the
    // same station is fetched again.
    val reload = { model.load(station.id) }
    // Keyed on the id: the load runs once on entry and runs again only if the screen is reused for
    // a different station.
    LaunchedEffect(station.id) { model.load(station.id) }
    // The badge and fuel list read from `shown`, which has the loaded community reports applied.
    // The header fields (name, network, address, hours) read from `station` itself.
    val shown = station.applyingCommunity(state.community)

    // The opaque background and the full-size scroll keep the tabs below from showing or taking taps.
    Column(
        Modifier
            .fillMaxSize()
            .background(canvasTop)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(16.dp),
    ) {
        Text(
            "← Назад",
            modifier = Modifier.clickable(onClick = onBack).padding(vertical = 8.dp),
            color = accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandLogo(network = station.network, size = 56.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                if (station.network.isNotEmpty()) {
                    Text(station.network, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = accent)
                }
                // Falls back from name to network to a fixed label. For example, with name "" and
                // network "Лукойл" the title is "Лукойл"; if both are empty it is "АЗС".
                Text(
                    station.name.ifEmpty { station.network }.ifEmpty { "АЗС" },
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary,
                )
            }
        }
        // Only non-empty parts are joined. For example, address "", city "Казань" and region
        // "Татарстан" give "Казань, Татарстан". If all three are empty, both the line and its
        // spacer are skipped.
        val place = listOf(station.address, station.city, station.region).filter { it.isNotEmpty() }.joinToString(", ")
        if (place.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(place, fontSize = 13.sp, color = textSecondary)
        }
        // When humanize returns null, neither the hours line nor its spacer is drawn.
        OpeningHours.humanize(station.openingHours)?.let {
            Spacer(Modifier.height(4.dp))
            Text("Часы работы: $it", fontSize = 13.sp, color = textTertiary)
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusBadge(shown.overallAvailability, shown.hasKnownFuels)
            Spacer(Modifier.width(8.dp))
            // Label and colour follow `isFavorite`. The tap only calls FavoritesStore.toggle, and
            // the new label appears once the favourites flow emits.
            Text(
                if (isFavorite) "★ В избранном" else "☆ В избранное",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(surface)
                    .clickable { FavoritesStore.toggle(station) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (isFavorite) accent else textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(16.dp))
        // While loading, the spinner replaces the fuel section, the queue block and the situation
        // pill. The header and both reporting controls below stay usable.
        if (state.loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = accent)
        } else {
            Section {
                Text("Топливо", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The empty message and the loop are independent: with no fuels the loop draws
                // nothing and only the message shows.
                if (shown.sortedFuels.isEmpty()) {
                    Text("Нет данных о топливе", color = textSecondary, fontSize = 14.sp)
                }
                shown.sortedFuels.forEach { fuel ->
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            fuel.kind.title,
                            modifier = Modifier.weight(1f),
                            color = textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Fuels without a price get neither the price text nor its spacer. The
                        // price is formatted with two decimals in the device locale, so 54.3 reads
                        // "54.30 ₽" or "54,30 ₽".
                        fuel.price?.let {
                            Text("%.2f ₽".format(it), color = textSecondary, fontSize = 14.sp)
                            Spacer(Modifier.width(12.dp))
                        }
                        Text(
                            fuel.availability.title,
                            color = FuelAvailabilityColor(fuel.availability.rank),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Only the first community entry with a matching fuel kind is shown, so the
                    // order of `state.community` decides which report appears under each fuel.
                    state.community.firstOrNull { it.fuelKind == fuel.kind }?.let { c ->
                        val meta = buildList {
                            // Parts are joined with " · ". For example, confirmations 3, no
                            // restriction and limit 0 give status, "подтверждений 3", "без лимита"
                            // and the relative time.
                            add("водители: ${c.status.title.lowercase()}, подтверждений ${c.confirmations}")
                            c.restriction?.let { add(it) }
                            // Any limit of zero or below is shown as no limit, the same rule used
                            // in the limit line of the block below.
                            c.limitLiters?.let { add(if (it <= 0) "без лимита" else "лимит $it л") }
                            add(Timestamps.relative(c.reportedAt))
                        }.joinToString(" · ")
                        Text(meta, color = textTertiary, fontSize = 12.sp)
                    }
                }
            }

            // The block and its spacer appear only if at least one of queue, limit or delivery is
            // known.
            if (state.queue != null || state.limitLiters != null || state.delivery != null) {
                Spacer(Modifier.height(12.dp))
                Section {
                    state.queue?.let { q ->
                        val at = state.queueReportedAt?.let { " · ${Timestamps.relative(it)}" }.orEmpty()
                        Text("Очередь: ${q.title}$at", color = warning, fontSize = 14.sp)
                    }
                    state.limitLiters?.let { l ->
                        val at = state.limitReportedAt?.let { " · ${Timestamps.relative(it)}" }.orEmpty()
                        Text("Лимит: ${if (l <= 0) "без лимита" else "$l л"}$at", color = textPrimary, fontSize = 14.sp)
                    }
                    state.delivery?.let {
                        Text("Подвоз: ${Timestamps.until(it)}", color = textPrimary, fontSize = 14.sp)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // The pill shows the report count from the loaded state and opens SituationSheet with
            // `state.reports`.
            Text(
                "Ситуация · ${state.reportCount}",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(surface)
                    .clickable { showSituation = true }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(20.dp))
        // ReportComposer is placed outside the loading branch, so a quick report can be sent while
        // data loads. It gets the session check from authModel and reloads the station after
        // submitting.
        ReportComposer(station, ensureSession = { authModel.ensureSession() }, onSubmitted = reload)
        Spacer(Modifier.height(12.dp))
        // The session is checked when the button is tapped. Without it the sign-in sheet opens
        // instead, and its onSignedIn sets `showReport`, so a successful sign-in leads on to the
        // report sheet.
        Button(
            onClick = { if (authState.authenticated) showReport = true else showSignIn = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = surface, contentColor = textPrimary),
        ) { Text("Подробная отметка", fontWeight = FontWeight.SemiBold) }
    }

    // The sheets are drawn after the scrolling column, so they are not part of its scroll. Each
    // one's onDismiss clears its own flag.
    if (showSituation) SituationSheet(state.reports, onDismiss = { showSituation = false })
    if (showSignIn) SignInSheet(onDismiss = { showSignIn = false }, onSignedIn = { showReport = true })
    if (showReport) ReportSheet(station, onDismiss = { showReport = false }, onSubmitted = reload)
}
