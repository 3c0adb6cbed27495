/*
 * Builds the profile tab from several sources, all collected as state: reputation from
 * ReputationViewModel, the session from AuthViewModel, regions from StationsViewModel, preferences
 * from AppPrefs and favourites from FavoritesStore. Reputation is loaded whenever a session
 * appears and cleared when it goes. It is also loaded or cleared directly on sign-in, sign-out and
 * successful account deletion. The settings controls write straight to AppPrefs, and the screen
 * redraws from the collected flows. A local flag shows the region picker, and a local error text
 * reports a failed account deletion.
 */
package ru.renvetia.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import kotlinx.coroutines.launch
import ru.renvetia.core.AppPrefs
import ru.renvetia.core.AppTheme
import ru.renvetia.data.FavoritesStore
import ru.renvetia.domain.UserReputation
import ru.renvetia.ui.auth.AuthViewModel
import ru.renvetia.ui.auth.GoogleSignInButton
import ru.renvetia.ui.components.Section
import ru.renvetia.ui.stations.RegionPickerSheet
import ru.renvetia.ui.stations.StationsViewModel
import ru.renvetia.ui.theme.accent
import ru.renvetia.ui.theme.negative
import ru.renvetia.ui.theme.surface
import ru.renvetia.ui.theme.surfaceSecondary
import ru.renvetia.ui.theme.textPrimary
import ru.renvetia.ui.theme.textSecondary
import ru.renvetia.ui.theme.textTertiary

/** Профиль: репутация, аккаунт, настройки и избранное. */
@Composable
fun ProfileScreen(
    reputationModel: ReputationViewModel = viewModel(),
    authModel: AuthViewModel = viewModel(),
    // The activity's instance, the same one the list tab uses, so its regions are already loaded.
    stationsModel: StationsViewModel = viewModel(),
) {
    val reputation by reputationModel.reputation.collectAsStateWithLifecycle()
    val authState by authModel.state.collectAsStateWithLifecycle()
    val stationsState by stationsModel.state.collectAsStateWithLifecycle()
    val displayName by AppPrefs.displayName.collectAsStateWithLifecycle()
    val theme by AppPrefs.theme.collectAsStateWithLifecycle()
    val notifyFavorites by AppPrefs.notifyFavorites.collectAsStateWithLifecycle()
    val homeRegion by AppPrefs.homeRegion.collectAsStateWithLifecycle()
    val favorites by FavoritesStore.favorites.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var showRegionPicker by remember { mutableStateOf(false) }
    // Cleared at the start of each deletion attempt and set only when deleteAccount reports
    // failure.
    var error by remember { mutableStateOf<String?>(null) }

    // Runs on first composition and again each time `hasSession` flips, so reputation follows the
    // session without any button being pressed.
    LaunchedEffect(authState.hasSession) {
        if (authState.hasSession) reputationModel.load() else reputationModel.clear()
    }
    // No reputation (none yet, or the load failed) reads as STARTER with nothing counted.
    val rep = reputation ?: UserReputation(0, 0, 0, emptyList())
    val level = rep.level

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Профиль", fontWeight = FontWeight.Bold, color = textPrimary, fontSize = 22.sp)

        Section("Уровень") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LevelEmblem(level)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(level.title, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(level.perk, color = textSecondary, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            // The lambda is read when the bar draws, so progress follows `totalReports` for the
            // current level.
            LinearProgressIndicator(
                progress = { level.progress(rep.totalReports) },
                modifier = Modifier.fillMaxWidth(),
                color = accent,
                trackColor = surfaceSecondary,
            )
            // With no next threshold, the remaining-count line and its spacer are omitted. For
            // example, threshold 50 with 32 reports reads "до следующего уровня: 18 отметок".
            level.nextThreshold?.let {
                Spacer(Modifier.height(6.dp))
                Text("до следующего уровня: ${it - rep.totalReports} отметок", color = textTertiary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
            Row {
                Stat("${rep.bonuses}", "бонусов", Modifier.weight(1f))
                Stat("${rep.reportsThisWeek}", "за неделю", Modifier.weight(1f))
                Stat("${rep.distinctStations}", "АЗС отмечено", Modifier.weight(1f))
            }
        }

        // The whole orders section is hidden when the reputation lists no networks.
        if (rep.networks.isNotEmpty()) {
            Section("Ордена сетей") {
                rep.networks.forEach {
                    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        BrandOrden(network = it.network, active = it.ordenEarned, size = 48.dp)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(it.network, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                if (it.ordenEarned) "Орден получен" else "ещё ${it.stationsToOrden} АЗС до ордена",
                                color = textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                rep.nextOrder?.let {
                    Text("Ближайший орден: ${it.network}", color = accent, fontSize = 13.sp)
                }
            }
        }

        Section("Аккаунт") {
            // Sign-in also loads reputation directly in onSignedIn, on top of the session-keyed
            // effect above.
            if (!authState.authenticated) {
                GoogleSignInButton(modifier = Modifier.fillMaxWidth(), onSignedIn = { reputationModel.load() })
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Reputation is cleared locally right after signing out, so the old numbers
                    // don't stay on screen.
                    OutlinedButton(onClick = {
                        authModel.signOut()
                        reputationModel.clear()
                    }) { Text("Выйти") }
                    // Deletion runs in the composition's scope, so it is cancelled if the screen
                    // leaves composition. On success reputation is cleared; on failure the error
                    // line below shows.
                    TextButton(onClick = {
                        error = null
                        scope.launch {
                            if (authModel.deleteAccount()) {
                                reputationModel.clear()
                            } else {
                                error = "Не удалось удалить аккаунт"
                            }
                        }
                    }) { Text("Удалить аккаунт", color = negative) }
                }
            }
            // The error line sits under both account states, so it stays visible after the
            // controls switch.
            error?.let { Text(it, color = negative, fontSize = 13.sp) }
        }

        Section("Настройки") {
            // The field shows the preference value and writes every edit back to AppPrefs, so
            // typed text appears once the displayName flow emits it.
            OutlinedTextField(
                value = displayName,
                onValueChange = AppPrefs::setDisplayName,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Имя") },
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            Text("Тема", color = textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Three chips, each marked as selected when it equals the current theme
                // preference; a tap writes that theme.
                listOf(AppTheme.SYSTEM to "Системная", AppTheme.LIGHT to "Светлая", AppTheme.DARK to "Тёмная")
                    .forEach { (value, label) -> Chip(label, theme == value) { AppPrefs.setTheme(value) } }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Уведомления об избранных", Modifier.weight(1f), color = textPrimary, fontSize = 15.sp)
                Switch(checked = notifyFavorites, onCheckedChange = AppPrefs::setNotifyFavorites)
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Домашний регион", Modifier.weight(1f), color = textPrimary, fontSize = 15.sp)
                // This chip is never drawn as selected. It shows the saved region, or "Не выбран"
                // when none is set, and opens the picker.
                Chip(homeRegion ?: "Не выбран", false) { showRegionPicker = true }
            }
        }

        Section("Избранное") {
            if (favorites.isEmpty()) {
                Text("Пока пусто", color = textSecondary, fontSize = 14.sp)
            }
            // Favourites are listed for display only; rows have no click action.
            favorites.forEach { f ->
                Column(Modifier.padding(vertical = 6.dp)) {
                    if (f.network.isNotEmpty()) {
                        Text(f.network, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = accent)
                    }
                    // Same naming fallback as the station page: name, then network, then "АЗС".
                    Text(f.name.ifEmpty { f.network }.ifEmpty { "АЗС" }, fontSize = 15.sp, color = textPrimary)
                }
            }
        }
    }

    if (showRegionPicker) {
        // Regions come from the shared stations model; if they aren't loaded, the picker shows its
        // own empty message. Choosing one writes the home region.
        RegionPickerSheet(
            regions = stationsState.regions,
            selected = homeRegion,
            onSelect = AppPrefs::setHomeRegion,
            onDismiss = { showRegionPicker = false },
        )
    }
}

/**
 * Titled overload of the shared Section: it adds a heading and a 10 dp gap before the content.
 * Calls without a title still resolve to the imported Section.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Section {
        Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * Value over label. The caller passes a weighted modifier so the three stats share the row
 * equally.
 */
@Composable
private fun Stat(value: String, label: String, modifier: Modifier) {
    Column(modifier) {
        Text(value, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = textTertiary, fontSize = 12.sp)
    }
}

/**
 * Pill-shaped clickable text; `selected` switches it to the accent background with white text.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) accent else surfaceSecondary)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Color.White else textPrimary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
