package ai.dalvetor.runwars.domain.capture

import ai.dalvetor.runwars.domain.geo.GeoPoint
import com.uber.h3core.H3Core
import com.uber.h3core.util.LatLng

/** [H3Index] over Uber's H3 library, through its string API. */
class UberH3Index(private val h3: H3Core) : H3Index {

    override fun latLngToCell(lat: Double, lon: Double, res: Int): String = h3.latLngToCellAddress(lat, lon, res)

    override fun cellToLatLng(cell: String): GeoPoint = h3.cellToLatLng(cell).toGeo()

    override fun cellToBoundary(cell: String): List<GeoPoint> = h3.cellToBoundary(cell).map { it.toGeo() }

    override fun polygonToCells(ring: List<GeoPoint>, holes: List<List<GeoPoint>>, res: Int): List<String> =
        h3.polygonToCellAddresses(ring.map { it.toLatLng() }, holes.map { hole -> hole.map { it.toLatLng() } }, res)

    override fun gridDisk(cell: String, k: Int): List<String> = h3.gridDisk(cell, k)

    override fun isValidCell(cell: String): Boolean = h3.isValidCell(cell)

    private fun LatLng.toGeo() = GeoPoint(lat, lng)

    private fun GeoPoint.toLatLng() = LatLng(lat, lon)
}
