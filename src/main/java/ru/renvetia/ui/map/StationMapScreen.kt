/*
 * Hosts a MapKit MapView inside Compose and draws one placemark for each station that has both
 * coordinates, coloured by overall availability. When a camera move finishes, it asks the view
 * model for stations in the visible area. The view is created once, and it is started and stopped
 * together with MapKit in a DisposableEffect. Every new stations list rebuilds all placemarks.
 * Tapping a placemark hands its Station to onOpenDetail.
 */
package ru.renvetia.ui.map

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.mapview.MapView
import ru.renvetia.domain.Station
import ru.renvetia.ui.theme.FuelAvailabilityColor

/** Карта АЗС: метки цвета наличия, загрузка по видимой области, нажатие открывает детали. */
@Composable
fun StationMapScreen(
    onOpenDetail: (Station) -> Unit,
    model: StationMapViewModel = viewModel(),
) {
    val stations by model.stations.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // A single MapView instance is kept across recompositions and returned as-is by the
    // AndroidView factory below.
    val mapView = remember { MapView(context) }
    // The remembered tap listener reads this, so it always calls the latest onOpenDetail instead
    // of the one from the first composition.
    val openDetail by rememberUpdatedState(onOpenDetail)
    // Without this flag, every list loaded after panning would move the camera back to its first
    // station.
    var centered by remember { mutableStateOf(false) }
    // MapKit keeps listeners weakly, so they are held here.
    val tapListener = remember {
        MapObjectTapListener { mapObject, _ ->
            (mapObject.userData as? Station)?.let(openDetail)
            // Returning true marks the tap as handled by this placemark.
            true
        }
    }
    val cameraListener = remember {
        CameraListener { map, _, finished ->
            // Before layout the visible region is a single point, so nothing is loaded then.
            if (finished && mapView.width > 0) {
                val region = map.visibleRegion
                // The visible region can be rotated or tilted, so the four corners are reduced to
                // an axis-aligned box. For example, latitudes 55.70, 55.80, 55.60 and 55.75 give
                // 55.60 to 55.80.
                val corners = listOf(region.topLeft, region.topRight, region.bottomLeft, region.bottomRight)
                model.loadBounds(
                    corners.minOf { it.latitude },
                    corners.maxOf { it.latitude },
                    corners.minOf { it.longitude },
                    corners.maxOf { it.longitude },
                )
            }
        }
    }

    // MapKit is started before the view and stopped after it, and the camera listener is removed
    // before the view stops.
    DisposableEffect(mapView) {
        MapKitFactory.getInstance().onStart()
        mapView.onStart()
        mapView.map.addCameraListener(cameraListener)
        onDispose {
            mapView.map.removeCameraListener(cameraListener)
            mapView.onStop()
            MapKitFactory.getInstance().onStop()
        }
    }

    LaunchedEffect(stations) {
        val objects = mapView.map.mapObjects
        // All placemarks are cleared and rebuilt, so stations missing from the new list lose their
        // marks.
        objects.clear()
        var first: Point? = null
        for (station in stations) {
            // A station missing either latitude or longitude is skipped entirely.
            val point = Point(station.latitude ?: continue, station.longitude ?: continue)
            first = first ?: point
            objects.addPlacemark(point).apply {
                iconColor = FuelAvailabilityColor(station.overallAvailability.rank).toArgb()
                // The Station is stored on the placemark so the shared tap listener can get it
                // back from `userData`.
                userData = station
                addTapListener(tapListener)
            }
        }
        // The camera goes to the first station with coordinates once, when stations first come.
        if (!centered && first != null) {
            centered = true
            // Moves to zoom 11 with no azimuth and no tilt.
            mapView.map.move(CameraPosition(first, 11f, 0f, 0f))
        }
    }

    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
}
