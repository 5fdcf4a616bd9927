/*
 * Serializable totals of distance in metres, duration in seconds and steps, under snake_case JSON
 * keys.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientStats(
    @SerialName("distance_m") val distanceM: Double,
    @SerialName("duration_s") val durationS: Long,
    val steps: Int,
)
