/*
 * Decodes a chunk reply whose `accepted_seq` may be missing or null.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChunkResponse(
    @SerialName("accepted_seq") val acceptedSeq: Int? = null,
)
