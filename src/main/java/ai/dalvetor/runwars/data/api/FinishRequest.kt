/*
 * Finish request body sent as JSON with snake_case keys; every field is required, since none has a
 * default.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FinishRequest(
    @SerialName("finished_at") val finishedAt: String,
    @SerialName("last_seq") val lastSeq: Int,
    @SerialName("client_stats") val clientStats: ClientStats,
    val signature: String,
)
