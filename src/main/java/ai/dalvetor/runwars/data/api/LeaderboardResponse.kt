/*
 * Decodes a leaderboard page; absent items, me or next_cursor JSON fields become an empty list or
 * null.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardResponse(
    val items: List<LeaderboardEntry> = emptyList(),
    val me: MeRank? = null,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
