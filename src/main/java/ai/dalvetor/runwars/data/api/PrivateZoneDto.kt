/*
 * Holds a zone's center coordinates and its radius under the JSON key radius_m; only id is
 * optional and defaults to null.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrivateZoneDto(
    val id: String? = null,
    val lat: Double,
    val lon: Double,
    @SerialName("radius_m") val radiusM: Int,
)
