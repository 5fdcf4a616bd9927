package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One entry of the profile feed; [kind] e.g. cells_gained, cells_lost, mission_done. */
@Serializable
data class FeedItem(
    val id: String? = null,
    val kind: String,
    val payload: JsonObject? = null,
    val at: String? = null,
)
