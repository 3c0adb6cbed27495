package ru.renvetia.core

/** Режим темы: по системе или вручную светлая/тёмная. */
enum class AppTheme { SYSTEM, LIGHT, DARK }
