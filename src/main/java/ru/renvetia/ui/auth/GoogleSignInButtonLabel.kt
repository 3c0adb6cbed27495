/*
 * Shows the Google sign-in label when AuthConfig.isConfigured is true, otherwise a not-configured
 * notice.
 */
package ru.renvetia.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.renvetia.core.AuthConfig

@Composable
internal fun RowScope.GoogleSignInButtonLabel() {
    Text(if (AuthConfig.isConfigured) "Войти через Google" else "Google-вход не настроен")
}
