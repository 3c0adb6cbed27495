/*
 * Checks the map tab: station placemarks, their colours and a tap on one. The MapView is found by
 * searching the activity's view tree, and placemarks are keyed by the Station id held in their
 * userData.
 */
package ru.renvetia

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.toArgb
import com.yandex.mapkit.mapview.MapView
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.renvetia.domain.Station
import ru.renvetia.ui.theme.positive
import ru.renvetia.ui.theme.warning

class MapTest : AppTest() {
    /**
     * Returns this view if it is a MapView, otherwise the first match found depth-first among its
     * children, or null if there is none.
     */
    private fun View.mapView(): MapView? = this as? MapView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }

    @Test
    fun visibleStationsAreDotsColouredByAvailabilityAndATapOpensTheDetail() {
        val view = compose.activity.window.decorView.mapView()!!
        val dots = { view.map.mapObjects.placemarks.associateBy { (it.userData as Station).id } }
        // After the first load the camera goes to a station and the stations in view replace the rest.
        until { "msk-1" in dots() && "mo-1" !in dots() }
        // msk-1 must be drawn in the positive colour and msk-4 in the warning colour.
        assertEquals(positive.toArgb(), dots().getValue("msk-1").iconColor)
        assertEquals(warning.toArgb(), dots().getValue("msk-4").iconColor)
        val p = dots().getValue("msk-1").geometry
        // The placemark's position is projected to screen pixels, and a down then an up event are
        // sent at that point, which must open that station's detail.
        val x = view.map.toScreenX(p).toFloat()
        val y = view.map.toScreenY(p).toFloat()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0))
        }
        waitForText("Что сейчас на АЗС?")
        waitForText("Ленинский проспект, 70", substring = true)
    }
}
