/*
 * Decodes one district with kotlinx.serialization: id and name are required, and geojson stays a
 * raw JsonElement.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class DistrictDto(
    val id: String,
    val slug: String? = null,
    val name: String,
    val color: String? = null,
    val geojson: JsonElement? = null
)
