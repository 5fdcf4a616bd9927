/*
 * Holds one cell event decoded with kotlinx serialization; only kind is required, missing keys
 * become null.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CellEventDto(
    val kind: String,
    val actor: OwnerDto? = null,
    val at: String? = null,
    @SerialName("strength_after") val strengthAfter: Int? = null
)
