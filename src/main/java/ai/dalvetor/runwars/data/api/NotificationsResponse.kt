package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One page of the inbox. */
@Serializable
data class NotificationsResponse(
    val items: List<NotificationDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
