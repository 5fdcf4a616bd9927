/*
 * Builds MapLibre GeoJSON objects from app geo points and from server JSON, for the map layers.
 * Polygons, cell features and circles all pass through polygon, which closes every ring with
 * closeRing. Coordinates are always handed to MapLibre longitude first. The object keeps no state,
 * so its methods can be called in any order.
 */
package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.domain.geo.Geo
import ai.dalvetor.runwars.domain.geo.GeoPoint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Строит GeoJSON (MapLibre Feature / FeatureCollection / Polygon) для слоёв карты.
 */
object MapGeo {
    /** ARGB -> "#RRGGBB" для data-driven fill-color. */
    fun hex(color: Color): String = "#%06X".format(0xFFFFFF and color.toArgb())

    /**
     * The list must not be empty, because first() throws on empty input; if the first and last
     * points differ, the first is appended, so 4 open corners become 5 points.
     */
    private fun closeRing(list: List<GeoPoint>): List<Point> {
        val pts = list.map { Point.fromLngLat(it.lon, it.lat) }
        return if (pts.first() == pts.last()) pts else pts + pts.first()
    }

    /** Polygon (внешний контур + дырки), кольца замкнуты (GeoJSON/MapLibre). */
    fun polygon(ring: List<GeoPoint>, holes: List<List<GeoPoint>> = emptyList()): Polygon {
        // The outer ring is kept whatever its size; only holes are filtered, and holes with fewer
        // than 3 points are silently dropped.
        val rings = mutableListOf(closeRing(ring))
        holes.filter { it.size >= 3 }.forEach { rings.add(closeRing(it)) }
        return Polygon.fromLngLats(rings)
    }

    /** Полигон с data-свойствами h3/color/opacity (fill) + произвольные строковые props. */
    fun cellFeature(
        h3: String,
        boundary: List<GeoPoint>,
        color: String,
        opacity: Double,
        extra: Map<String, String> = emptyMap(),
    ): Feature = Feature.fromGeometry(polygon(boundary)).also { f ->
        f.addStringProperty("h3", h3)
        f.addStringProperty("color", color)
        f.addNumberProperty("opacity", opacity)
        extra.forEach { (k, v) -> f.addStringProperty(k, v) }
    }

    /** Круг из steps точек, построенных через Geo.offset. */
    fun circle(lat: Double, lon: Double, radiusM: Double, steps: Int = 48): Polygon {
        // Bearings step by 360/steps degrees, so the default 48 gives 0, 7.5 … 352.5; polygon
        // closes the ring, and a steps value of 0 yields an empty ring that closeRing cannot take.
        val ring = (0 until steps).map { i ->
            Geo.offset(lat, lon, radiusM, i * 360.0 / steps)
        }
        return polygon(ring)
    }

    fun line(points: List<GeoPoint>): Feature {
        // Unlike polygon rings, the line is not closed and gets no properties.
        val pts = points.map { Point.fromLngLat(it.lon, it.lat) }
        return Feature.fromGeometry(LineString.fromLngLats(pts))
    }

    /**
     * The arguments are swapped into GeoJSON longitude-latitude order.
     */
    fun point(lat: Double, lon: Double): Feature =
        Feature.fromGeometry(Point.fromLngLat(lon, lat))

    fun collection(features: List<Feature>): FeatureCollection =
        FeatureCollection.fromFeatures(features)

    /**
     * This is a getter, so every read builds a new empty collection.
     */
    val empty: FeatureCollection
        get() = FeatureCollection.fromFeatures(emptyList())

    /**
     * Серверный GeoJSON (геометрия, Feature или FeatureCollection) → один Feature.
     * Значения из [props] добавляются как свойства: числа, булевы, остальное строкой.
     * null — неподдерживаемый тип или ошибка разбора.
     */
    fun fromServerGeoJson(element: JsonElement?, props: Map<String, Any?>): Feature? {
        // Anything that is not a JSON object returns null, as does an object whose type is
        // missing, not a primitive, or JSON null.
        val obj = element as? JsonObject ?: return null
        val type = (obj["type"] as? JsonPrimitive)?.contentOrNull ?: return null
        // The object is turned back into text because the MapLibre fromJson parsers read strings.
        val raw = obj.toString()
        // Ошибки разбора не пробрасываем наружу.
        val geom: Feature?
        try {
            // For a FeatureCollection only the first feature is kept; an empty or missing list
            // leaves geom null.
            geom = when (type) {
                "Polygon" -> Feature.fromGeometry(Polygon.fromJson(raw))
                "MultiPolygon" -> Feature.fromGeometry(MultiPolygon.fromJson(raw))
                "FeatureCollection" -> FeatureCollection.fromJson(raw).features()?.firstOrNull()
                "Feature" -> Feature.fromJson(raw)
                "Point" -> Feature.fromGeometry(Point.fromJson(raw))
                "LineString" -> Feature.fromGeometry(LineString.fromJson(raw))
                else -> return null
            }
        } catch (_: Throwable) {
            return null // битый GeoJSON → нет Feature
        }
        if (geom == null) return null
        // Null values are skipped; anything that is neither a number nor a boolean is stored
        // through toString.
        props.forEach { (k, v) ->
            when (v) {
                is Number -> geom.addNumberProperty(k, v)
                is Boolean -> geom.addBooleanProperty(k, v)
                null -> Unit
                else -> geom.addStringProperty(k, v.toString())
            }
        }
        return geom
    }
}
