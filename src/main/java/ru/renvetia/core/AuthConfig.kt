package ru.renvetia.core

/**
 * Конфиг входа через Google.
 *
 * Вход считается не настроенным, пока идентификатор начинается с "PASTE_".
 */
object AuthConfig {
    const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

    /**
     * Only the "PASTE_" prefix counts as unset. Any other value is treated as configured.
     */
    val isConfigured: Boolean
        get() = !GOOGLE_WEB_CLIENT_ID.startsWith("PASTE_")
}
