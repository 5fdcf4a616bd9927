// Stand-in for the MapLibre map renderer, whose native library cannot load on this machine: only the
// members this project calls. It draws nothing; it keeps what the app sets so tests can read it back.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Projection
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/** Where the camera looks and how close. */
class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double) {
    /**
     * This builds only the target and zoom, while the real builder also sets bearing and tilt.
     */
    class Builder {
        private var target: LatLng? = null
        private var zoom: Double = 0.0
        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }

    override fun toString() = "CameraPosition(target=$target, zoom=$zoom)"
}

/** A camera move: gives the new position from the view size in pixels. */
class CameraUpdate internal constructor(internal val apply: (width: Int, height: Int) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { _, _ -> CameraPosition(latLng, zoom) }

    /** Centres the box and takes the largest zoom at which it fits inside the view less the padding. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { w, h ->
        val nw = Projection.worldXY(bounds.latitudeNorth, bounds.longitudeWest)
        val se = Projection.worldXY(bounds.latitudeSouth, bounds.longitudeEast)
        val spanX = max(se.first - nw.first, 1e-12)
        val spanY = max(se.second - nw.second, 1e-12)
        val fitW = max(w - 2 * padding, 1).toDouble()
        val fitH = max(h - 2 * padding, 1).toDouble()
        // At zoom z the world is 512 * 2^z pixels wide (world coordinates run 0..1).
        val zoom = min(ln(fitW / (spanX * Projection.TILE)) / ln(2.0), ln(fitH / (spanY * Projection.TILE)) / ln(2.0))
        CameraPosition(bounds.center, zoom.coerceIn(0.0, 22.0))
    }
}
