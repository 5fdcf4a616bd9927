/*
 * Decodes one ranked leaderboard row; absent points, captures or cells_held JSON fields default to
 * zero.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardEntry(
    val rank: Int,
    val user: OwnerDto,
    val points: Int = 0,
    @SerialName("cells_held") val cellsHeld: Int = 0,
    val captures: Int = 0,
)
