/*
 * Describes a share-card request: activity_id maps to the nullable activityId, and format defaults
 * to "story".
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareCardRequest(
    val kind: String,
    @SerialName("activity_id") val activityId: String? = null,
    val format: String = "story",
)
