package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** An inbox entry; title, body and deeplink may instead come in [payload]. */
@Serializable
data class NotificationDto(
    val id: String,
    val kind: String,
    val title: String? = null,
    val body: String? = null,
    val deeplink: String? = null,
    val payload: JsonObject? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("read_at") val readAt: String? = null,
)
