// Stand-in for Yandex MapKit's geographic point (MapKit is not served by any registry).
package com.yandex.mapkit.geometry

data class Point(val latitude: Double, val longitude: Double)
