/*
 * Holds activity items, empty by default, and a nullable cursor serialized under next_cursor.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivitiesPage(
    val items: List<ActivityDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
