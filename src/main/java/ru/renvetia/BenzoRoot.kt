package ru.renvetia

import androidx.compose.runtime.Composable
import ru.renvetia.ui.RootScreen
import ru.renvetia.ui.theme.RenvetiaTheme

/** Корень интерфейса: тема приложения вокруг [RootScreen]. */
@Composable
fun BenzoRoot() {
    RenvetiaTheme { RootScreen() }
}
