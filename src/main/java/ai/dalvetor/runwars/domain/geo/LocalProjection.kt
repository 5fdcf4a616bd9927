package ai.dalvetor.runwars.domain.geo

import kotlin.math.cos

/**
 * An equirectangular plane about an origin, in metres (x east, y north): good for the areas,
 * buffers and tolerances of one run.
 */
class LocalProjection(val originLat: Double, val originLon: Double) {

    /** A point of the plane, m. */
    data class XY(val x: Double, val y: Double)

    private val mPerDegLat = Math.toRadians(1.0) * Geo.EARTH_RADIUS_M
    private val mPerDegLon = mPerDegLat * cos(Math.toRadians(originLat))

    fun toXY(lat: Double, lon: Double): XY = XY((lon - originLon) * mPerDegLon, (lat - originLat) * mPerDegLat)

    fun toGeo(x: Double, y: Double): GeoPoint = GeoPoint(originLat + y / mPerDegLat, originLon + x / mPerDegLon)

    companion object {
        /** A projection about the centroid of [points] (the origin when there are none). */
        fun centered(points: List<GeoPoint>): LocalProjection =
            if (points.isEmpty()) LocalProjection(0.0, 0.0)
            else LocalProjection(points.sumOf { it.lat } / points.size, points.sumOf { it.lon } / points.size)
    }
}
