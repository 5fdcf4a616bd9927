/*
 * Decoded start reply in which only activity_id is required; absent fields default to a null
 * server start time, a chunk interval of 30 and 120 max chunk points.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartResponse(
    @SerialName("activity_id")
    val activityId: String,
    @SerialName("server_started_at")
    val serverStartedAt: String? = null,
    @SerialName("chunk_interval_s")
    val chunkIntervalS: Int = 30,
    @SerialName("max_chunk_points")
    val maxChunkPoints: Int = 120,
)
