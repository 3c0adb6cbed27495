// Stand-in for Yandex MapKit's map (MapKit is not served by any registry): a camera over a flat
// web-mercator-like projection, its visible region from the view size, camera listeners and placemarks.
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.mapview.MapView
import kotlin.math.cos
import kotlin.math.pow

data class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

data class VisibleRegion(val topLeft: Point, val topRight: Point, val bottomLeft: Point, val bottomRight: Point)

fun interface CameraListener {
    fun onCameraPositionChanged(map: Map, cameraPosition: CameraPosition, finished: Boolean)
}

class Map internal constructor(private val view: MapView) {
    private val cameraListeners = mutableListOf<CameraListener>()

    var cameraPosition = CameraPosition(Point(55.751, 37.618), 10f, 0f, 0f)
        private set

    val mapObjects = MapObjectCollection { view.invalidate() }

    /**
     * The region is always a north-up, flat rectangle because azimuth and tilt are ignored, while
     * MapKit's visible region turns and stretches with them.
     */
    val visibleRegion: VisibleRegion
        get() {
            val w = view.width.toDouble()
            val h = view.height.toDouble()
            return VisibleRegion(toPoint(0.0, 0.0), toPoint(w, 0.0), toPoint(0.0, h), toPoint(w, h))
        }

    fun move(position: CameraPosition) = setCamera(position, finished = true)

    fun addCameraListener(listener: CameraListener) {
        cameraListeners += listener
    }

    fun removeCameraListener(listener: CameraListener) {
        cameraListeners -= listener
    }

    internal fun setCamera(position: CameraPosition, finished: Boolean) {
        cameraPosition = position
        view.invalidate()
        cameraListeners.toList().forEach { it.onCameraPositionChanged(this, position, finished) }
    }

    // Degrees of longitude per pixel, and of latitude per pixel near the camera target.
    private val lonPerPx get() = 360.0 / (256.0 * 2.0.pow(cameraPosition.zoom.toDouble()))
    private val latPerPx get() = lonPerPx * cos(Math.toRadians(cameraPosition.target.latitude))

    internal fun toPoint(x: Double, y: Double): Point {
        val t = cameraPosition.target
        return Point(t.latitude - (y - view.height / 2.0) * latPerPx, t.longitude + (x - view.width / 2.0) * lonPerPx)
    }

    internal fun toScreenX(p: Point) = view.width / 2.0 + (p.longitude - cameraPosition.target.longitude) / lonPerPx

    internal fun toScreenY(p: Point) = view.height / 2.0 - (p.latitude - cameraPosition.target.latitude) / latPerPx
}
