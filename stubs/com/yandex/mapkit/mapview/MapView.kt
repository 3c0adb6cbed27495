// Stand-in for Yandex MapKit's MapView (MapKit is not served by any registry): a plain view that paints
// placemarks as dots, pans the camera on drag and calls a dot's tap listeners when it is clicked.
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.yandex.mapkit.map.Map
import kotlin.math.hypot

class MapView(context: Context) : View(context) {
    val map = Map(this)

    private val radius = 8 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    init {
        isClickable = true
    }

    fun onStart() = Unit

    fun onStop() = Unit

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xFFE8E4DA.toInt())
        for (p in map.mapObjects.placemarks) {
            paint.color = p.iconColor
            canvas.drawCircle(map.toScreenX(p.geometry).toFloat(), map.toScreenY(p.geometry).toFloat(), radius, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && hypot(event.x - lastX, event.y - lastY) < slop) return true
                dragging = true
                panBy(event.x - lastX, event.y - lastY, finished = false)
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_UP -> if (dragging) panBy(0f, 0f, finished = true) else tap(event.x, event.y)
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun panBy(dx: Float, dy: Float, finished: Boolean) {
        val target = map.toPoint(width / 2.0 - dx, height / 2.0 - dy)
        map.setCamera(map.cameraPosition.copy(target = target), finished)
    }

    // The topmost dot within twice its radius of the click gets the tap.
    private fun tap(x: Float, y: Float) {
        val hit = map.mapObjects.placemarks.lastOrNull {
            hypot(map.toScreenX(it.geometry) - x, map.toScreenY(it.geometry) - y) <= radius * 2
        }
        if (hit != null) hit.tapListeners.toList().any { it.onMapObjectTap(hit, hit.geometry) }
        performClick()
    }
}
