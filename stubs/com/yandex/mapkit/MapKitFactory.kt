// Stand-in for Yandex MapKit's entry point (MapKit is not served by any registry): the stand-in map
// needs no key, no native set-up and no start/stop, so these do nothing.
package com.yandex.mapkit

import android.content.Context

object MapKitFactory {
    fun setApiKey(key: String) = Unit

    fun initialize(context: Context) = Unit

    fun getInstance(): MapKit = MapKit
}

object MapKit {
    fun onStart() = Unit

    fun onStop() = Unit
}
