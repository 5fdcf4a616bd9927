/*
 * Parses a city from JSON, keeping bbox, seasons and rules as raw JSON and reading typed views of
 * them on demand.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class CityDto(
    val id: String? = null,
    val slug: String,
    val name: String,
    val tz: String? = null,
    @SerialName("h3_res") val h3Res: Int = 10,
    // Упрощённо: принимаем как сырой JSON
    val bbox: JsonElement? = null,
    val districts: List<DistrictDto> = emptyList(),
    val arenas: List<ArenaDto> = emptyList(),
    val seasons: JsonObject? = null,
    val tiles: TilesDto? = null,
    val rules: JsonObject? = null
) {
    // Ровно четыре числа из массива bbox, иначе null
    val bboxArray: List<Double>?
        get() {
            val arr = bbox as? JsonArray ?: return null
            // Non-numbers are dropped before counting, so [1, "x", 2, 3, 4] still passes; a nested
            // array or object entry throws here.
            val d = arr.mapNotNull { it.jsonPrimitive.doubleOrNull }
            return if (d.size == 4) d else null
        }

    /**
     * Null when seasons is absent or the value under this world is not an object.
     */
    fun season(world: String): JsonObject? = seasons?.get(world) as? JsonObject
}
