// Stand-in for the MapLibre map renderer, whose native library cannot load on this machine: only the
// members this project calls. It draws nothing; it keeps what the app sets so tests can read it back.
package org.maplibre.android.geometry

/** A point on the map, latitude first. */
data class LatLng(val latitude: Double, val longitude: Double)

/** A latitude/longitude box. */
class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    fun contains(point: LatLng): Boolean =
        point.latitude in latitudeSouth..latitudeNorth && point.longitude in longitudeWest..longitudeEast

    override fun toString() = "LatLngBounds(n=$latitudeNorth, e=$longitudeEast, s=$latitudeSouth, w=$longitudeWest)"

    companion object {
        /**
         * This stub makes no checks, unlike the real from(), which rejects a north latitude below
         * the south one.
         */
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}

/** What the camera sees. */
class VisibleRegion(val latLngBounds: LatLngBounds)
