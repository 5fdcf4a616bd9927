/*
 * Serializable start request that sends the world, client activity id and start time as strings
 * under snake_case JSON keys.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartRequest(
    val world: String,
    @SerialName("client_activity_id")
    val clientActivityId: String,
    @SerialName("started_at")
    val startedAt: String,
)
