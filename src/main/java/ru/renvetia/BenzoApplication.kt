/*
 * Sets up process-wide services at startup: the map SDK first, then favorites, preferences and
 * analytics.
 */
package ru.renvetia

import android.app.Application
import com.yandex.mapkit.MapKitFactory
import ru.renvetia.core.Analytics
import ru.renvetia.core.AppPrefs
import ru.renvetia.core.MapConfig
import ru.renvetia.data.FavoritesStore

class BenzoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // MapKit needs its key before initialize is called.
        MapKitFactory.setApiKey(MapConfig.YANDEX_MAPKIT_API_KEY)
        MapKitFactory.initialize(this)
        FavoritesStore.init(this)
        AppPrefs.init(this)
        Analytics.init(this)
        // Analytics.init must come first, because track drops events while no client exists.
        Analytics.track("app_opened")
    }
}
