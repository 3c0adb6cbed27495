package ru.renvetia.core

/** Яндекс.Карты (MapKit, Android): API-ключ. */
object MapConfig {
    /**
     * This is a compile-time const, so callers inline it and must be recompiled when it changes.
     */
    const val YANDEX_MAPKIT_API_KEY = "YOUR_YANDEX_MAPKIT_API_KEY"
}
