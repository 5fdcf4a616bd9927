package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Tiles an agent owns, as of [asOf].
 *
 * `cells` are kept as loose [JsonArray] rows rather than modelled in detail.
 */
@Serializable
data class OwnershipResponse(
    @SerialName("as_of") val asOf: String,
    val full: Boolean = true,
    val cells: List<JsonArray> = emptyList(),
    val removed: List<String> = emptyList(),
)
