/*
 * Decoded feed page; when JSON omits a field, it falls back to no items and a null cursor.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedResponse(
    val items: List<FeedItem> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
