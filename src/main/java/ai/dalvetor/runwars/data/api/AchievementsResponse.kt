/*
 * Holds achievements split into unlocked and locked lists, each empty when absent.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AchievementsResponse(
    val unlocked: List<AchievementDto> = emptyList(),
    val locked: List<AchievementDto> = emptyList(),
)
