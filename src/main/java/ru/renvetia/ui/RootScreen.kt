/*
 * Builds the app's root layout, with a bottom navigation bar that switches between the map, list
 * and profile screens. Two pieces of local state drive it: the tab index and an optional selected
 * station. Two flows drive the rest: the onboarding flag from AppPrefs and the review-prompt flag
 * from AppReview. All of these layers sit in one Box, and later children are drawn over earlier
 * ones. The stacking order is Scaffold, then station details, then onboarding, then the rating
 * dialog.
 */
package ru.renvetia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.renvetia.core.AppPrefs
import ru.renvetia.core.AppReview
import ru.renvetia.domain.Station
import ru.renvetia.ui.detail.StationDetailScreen
import ru.renvetia.ui.map.StationMapScreen
import ru.renvetia.ui.onboarding.OnboardingScreen
import ru.renvetia.ui.profile.ProfileScreen
import ru.renvetia.ui.stations.StationListScreen
import ru.renvetia.ui.theme.accent
import ru.renvetia.ui.theme.canvasTop
import ru.renvetia.ui.theme.textTertiary

/** Три вкладки с нижней навигацией; детали станции — поверх любой из них. */
@Composable
fun RootScreen() {
    // Tab index: 0 is the map, 1 is the list, and any other value falls through to the profile.
    // `remember` keeps it across recompositions but not across activity recreation.
    var tab by remember { mutableIntStateOf(0) }
    // Null means no detail overlay is shown. The value is set by onOpen and cleared by the detail
    // screen's back callback.
    var selected by remember { mutableStateOf<Station?>(null) }
    // The same callback goes to both the map and the list, so opening a station from either tab
    // produces the same overlay.
    val onOpen: (Station) -> Unit = { selected = it }
    // Первый запуск — онбординг поверх всего (флаг в AppPrefs).
    val onboardingDone by AppPrefs.onboardingDone.collectAsStateWithLifecycle()
    val promptReview by AppReview.shouldPrompt.collectAsStateWithLifecycle()

    // Box stacks its children in declaration order, so each later block covers everything declared
    // before it, including the bottom bar.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = canvasTop,
            bottomBar = {
                NavigationBar(containerColor = canvasTop) {
                    NavigationBarItem(
                        selected = tab == 0,
                        onClick = { tab = 0 },
                        icon = { Text("◎") },
                        label = { Text("Карта") },
                    )
                    NavigationBarItem(
                        selected = tab == 1,
                        onClick = { tab = 1 },
                        icon = { Text("▤") },
                        label = { Text("Список") },
                    )
                    NavigationBarItem(
                        selected = tab == 2,
                        onClick = { tab = 2 },
                        icon = { Text("◉") },
                        label = { Text("Профиль") },
                    )
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // Switching tabs drops the previous screen from composition, so its local
                // remembered state is discarded.
                when (tab) {
                    0 -> StationMapScreen(onOpen)
                    1 -> StationListScreen(onOpen)
                    else -> ProfileScreen()
                }
            }
        }

        // The tab value is left untouched while details are open, so going back returns to the tab
        // the station was opened from.
        selected?.let { station ->
            StationDetailScreen(station, onBack = { selected = null })
        }

        // Онбординг покрывает всё, включая детали станции.
        if (!onboardingDone) {
            // The overlay stays until the collected onboardingDone value becomes true.
            OnboardingScreen(onDone = { AppPrefs.setOnboardingDone() })
        }

        // Пока AppReview просит оценку — диалог со ссылкой на оценку приложения.
        if (promptReview) {
            // The context is read here, during composition, because the click lambda below runs
            // outside composition and cannot read composition locals.
            val context = LocalContext.current
            // An outside tap, the back action and the "later" button all call snooze. The dialog
            // leaves the screen only when shouldPrompt emits false.
            AlertDialog(
                onDismissRequest = { AppReview.snooze() },
                confirmButton = {
                    TextButton(onClick = { AppReview.rate(context) }) {
                        Text("Оценить", color = accent, fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { AppReview.snooze() }) {
                        Text("Потом", color = textTertiary)
                    }
                },
                title = { Text("Вам нравится Бензокарта?") },
                text = {
                    Text(
                        "Оценка в Google Play помогает другим дальнобойщикам найти приложение. " +
                            "Займёт полминуты.",
                    )
                },
            )
        }
    }
}
