/*
 * Describes share-card JSON: card_id maps to cardId, a missing status becomes "queued", and a
 * missing url becomes null.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareCardDto(
    @SerialName("card_id") val cardId: String,
    val status: String = "queued",
    val url: String? = null,
)
