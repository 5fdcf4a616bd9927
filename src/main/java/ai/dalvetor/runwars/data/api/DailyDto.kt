/*
 * Carries one day's integer counts per district key for serialization.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent by_district key decodes to an empty map.
 */
@Serializable
data class DailyDto(
    val day: String,
    @SerialName("by_district") val byDistrict: Map<String, Int> = emptyMap(),
)
