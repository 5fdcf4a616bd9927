// Stand-in for the MapLibre map renderer, whose native library cannot load on this machine: only the
// members this project calls. It draws nothing; it keeps what the app sets so tests can read it back.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/** The map: camera, style and listeners. Camera moves take effect at once and end in a camera-idle event. */
class MapLibreMap internal constructor(private val view: MapView) {
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    val uiSettings = UiSettings()

    var style: Style? = null
        private set

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        set(value) {
            field = value
            idleLater()
        }

    val projection: Projection get() = Projection(cameraPosition, width(), height())

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val s = builder.build()
        style = s
        view.later {
            s.isFullyLoaded = true
            callback.onStyleLoaded(s)
            idleLater()
        }
    }

    fun moveCamera(update: CameraUpdate) { cameraPosition = update.apply(width(), height()) }
    /**
     * The move happens at once and the duration is ignored, whereas the real map animates over
     * that many milliseconds.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int) { moveCamera(update) }

    /** The features of the given visible layers' sources whose area holds the screen point. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val s = style ?: return emptyList()
        val at = projection.fromScreenLocation(point)
        return layerIds.mapNotNull { s.getLayer(it) }
            .filter { it.visibility.value != "none" }
            .flatMap { layer ->
                val src = layer.sourceId?.let { s.getSourceAs<GeoJsonSource>(it) } ?: return@flatMap emptyList()
                src.features.filter { f -> contains(f, at) }
            }
    }

    /** Stand-in only: what a tap at [point] does, handed to the click listeners until one takes it. */
    fun click(point: LatLng): Boolean = clickListeners.toList().any { it.onMapClick(point) }

    private fun idleLater() = view.later { idleListeners.toList().forEach { it.onCameraIdle() } }

    private fun width() = if (view.width > 0) view.width else 512
    private fun height() = if (view.height > 0) view.height else 512

    /**
     * Only polygon and multipolygon areas can match here, so points and lines are never returned.
     * The real query also gives rendered points and lines under the tap.
     */
    private fun contains(f: Feature, p: LatLng): Boolean = when (val g = f.geometry()) {
        is Polygon -> inRings(g.coordinates(), p)
        is MultiPolygon -> g.coordinates().any { inRings(it, p) }
        else -> false
    }

    private fun inRings(rings: List<List<Point>>, p: LatLng): Boolean =
        rings.isNotEmpty() && inRing(rings[0], p) && rings.drop(1).none { inRing(it, p) }

    private fun inRing(ring: List<Point>, p: LatLng): Boolean {
        var inside = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val a = ring[i]; val b = ring[j]
            if ((a.latitude() > p.latitude) != (b.latitude() > p.latitude) &&
                p.longitude < (b.longitude() - a.longitude()) * (p.latitude - a.latitude()) / (b.latitude() - a.latitude()) + a.longitude()
            ) inside = !inside
            j = i
        }
        return inside
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }
}

class UiSettings {
    var isCompassEnabled = true
    var isLogoEnabled = true
    var isAttributionEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
}

/** Web Mercator between the map and the view's pixels, about the camera target. */
class Projection internal constructor(private val camera: CameraPosition, private val width: Int, private val height: Int) {
    private val scale = TILE * 2.0.pow(camera.zoom)
    private val centre = worldXY(camera.target?.latitude ?: 0.0, camera.target?.longitude ?: 0.0)

    fun toScreenLocation(latLng: LatLng): PointF {
        val (x, y) = worldXY(latLng.latitude, latLng.longitude)
        return PointF(((x - centre.first) * scale + width / 2.0).toFloat(), ((y - centre.second) * scale + height / 2.0).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val x = centre.first + (point.x - width / 2.0) / scale
        val y = centre.second + (point.y - height / 2.0) / scale
        return LatLng(Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y))) - PI / 2), x * 360.0 - 180.0)
    }

    val visibleRegion: VisibleRegion
        get() {
            val nw = fromScreenLocation(PointF(0f, 0f))
            val se = fromScreenLocation(PointF(width.toFloat(), height.toFloat()))
            // Only the bounding box is built here, while the real VisibleRegion also holds the
            // four corner points.
            return VisibleRegion(LatLngBounds.from(nw.latitude, se.longitude, se.latitude, nw.longitude))
        }

    companion object {
        /** Pixels across the world at zoom 0. */
        const val TILE = 512.0

        /** World coordinates 0..1, x east, y south. */
        fun worldXY(lat: Double, lon: Double): Pair<Double, Double> {
            val phi = Math.toRadians(lat.coerceIn(-85.05112878, 85.05112878))
            return (lon + 180.0) / 360.0 to (1 - ln(tan(PI / 4 + phi / 2)) / PI) / 2
        }
    }
}
