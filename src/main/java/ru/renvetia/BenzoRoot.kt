package ru.renvetia

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.renvetia.ui.RootScreen
import ru.renvetia.ui.theme.RenvetiaTheme
import ru.renvetia.ui.theme.canvasTop

/** Корень интерфейса: тема приложения и холст, дающий содержимому цвет текста темы, вокруг [RootScreen]. */
@Composable
fun BenzoRoot() {
    RenvetiaTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = canvasTop) { RootScreen() }
    }
}
