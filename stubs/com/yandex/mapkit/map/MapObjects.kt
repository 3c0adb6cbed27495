// Stand-in for Yandex MapKit's map objects (MapKit is not served by any registry): placemarks that
// carry user data, a colour and tap listeners.
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point

fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

open class MapObject {
    internal val tapListeners = mutableListOf<MapObjectTapListener>()
    var userData: Any? = null

    fun addTapListener(listener: MapObjectTapListener) {
        tapListeners += listener
    }
}

class PlacemarkMapObject internal constructor(val geometry: Point, private val changed: () -> Unit) : MapObject() {
    /** ARGB colour of the dot. */
    var iconColor: Int = 0xFF1E88E5.toInt()
        set(value) {
            field = value
            changed()
        }
}

class MapObjectCollection internal constructor(private val changed: () -> Unit) {
    internal val placemarks = mutableListOf<PlacemarkMapObject>()

    fun addPlacemark(point: Point): PlacemarkMapObject =
        PlacemarkMapObject(point, changed).also {
            placemarks += it
            changed()
        }

    fun clear() {
        placemarks.clear()
        changed()
    }
}
