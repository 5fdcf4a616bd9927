/*
 * Serializable arena record; geojson stays an untyped JSON tree.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Missing keys take their defaults, so multiplier reads 2.0.
 */
@Serializable
data class ArenaDto(
    val id: String,
    val slug: String? = null,
    val name: String,
    val multiplier: Double = 2.0,
    val geojson: JsonElement? = null,
)
