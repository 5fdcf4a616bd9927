// Stand-in game server (see StandInServer.kt): the one made-up city it serves, read from city.json
// beside it (districts, arenas, rules, map style), and the point-in-polygon tests it needs.
package stubs.server

import ai.dalvetor.runwars.data.api.ApiJson
import ai.dalvetor.runwars.data.api.ArenaDto
import ai.dalvetor.runwars.data.api.CityDto
import ai.dalvetor.runwars.data.api.DistrictDto
import ai.dalvetor.runwars.data.api.TilesDto
import ai.dalvetor.runwars.domain.model.GameRules
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class City(private val raw: JsonObject) {
    val slug: String = raw["slug"]!!.jsonPrimitive.content
    val rulesJson: JsonObject = raw["rules"]!!.jsonObject
    val styleJson: String = raw["style"]!!.toString()
    val centerLat: Double = raw["center"]!!.jsonObject["lat"]!!.jsonPrimitive.double
    val centerLon: Double = raw["center"]!!.jsonObject["lon"]!!.jsonPrimitive.double

    /** The rules as the app reads them: nested keys flattened with dots into [GameRules]. */
    val rules: GameRules = GameRules.fromValues(HashMap<String, Any>().also { flatten("", rulesJson, it) })

    private val dto: CityDto = ApiJson.json.decodeFromString(CityDto.serializer(), raw.toString())
    val districts: List<DistrictDto> get() = dto.districts
    val arenas: List<ArenaDto> get() = dto.arenas

    /** The city with its rules and tile/style URLs pointing back at the server at [origin]. */
    fun dto(origin: String): CityDto = dto.copy(
        rules = rulesJson,
        tiles = TilesDto(pmtilesUrl = "$origin/static/${slug}.pmtiles", styleUrl = "$origin/static/style.json"),
    )

    fun districtAt(lat: Double, lon: Double): DistrictDto? = districts.firstOrNull { contains(it.geojson, lat, lon) }

    fun arenaAt(lat: Double, lon: Double): ArenaDto? = arenas.firstOrNull { contains(it.geojson, lat, lon) }

    /** Inside the city: inside one of its districts. */
    fun contains(lat: Double, lon: Double): Boolean = districtAt(lat, lon) != null

    companion object {
        fun load(): City {
            val text = City::class.java.getResourceAsStream("/city.json")!!.use { it.readBytes().decodeToString() }
            return City(ApiJson.json.parseToJsonElement(text).jsonObject)
        }

        private fun flatten(prefix: String, el: JsonElement, out: MutableMap<String, Any>) {
            when (el) {
                is JsonObject -> el.forEach { (k, v) -> flatten(if (prefix.isEmpty()) k else "$prefix.$k", v, out) }
                is JsonPrimitive -> out[prefix] = (el.doubleOrNull ?: el.booleanOrNull ?: el.content)
                else -> Unit
            }
        }

        /** Ray casting over a GeoJSON Polygon's outer ring (`[lon, lat]` pairs). */
        private fun contains(geojson: JsonElement?, lat: Double, lon: Double): Boolean {
            val ring = (geojson as? JsonObject)?.get("coordinates")?.jsonArray?.firstOrNull()?.jsonArray ?: return false
            val pts = ring.map { (it as JsonArray).let { p -> p[0].jsonPrimitive.double to p[1].jsonPrimitive.double } }
            var inside = false
            var j = pts.size - 1
            for (i in pts.indices) {
                val (xi, yi) = pts[i]
                val (xj, yj) = pts[j]
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
                j = i
            }
            return inside
        }
    }
}
