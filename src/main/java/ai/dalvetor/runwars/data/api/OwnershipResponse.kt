package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * The owned cells of one world as of [asOf]: all of them when [full], else those changed since the
 * `as_of` sent, with [removed] the cells no longer owned.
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
