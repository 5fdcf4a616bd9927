package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Миссии, прогресс и текущий стрик. */
@Serializable
data class MissionsResponse(
    val daily: List<MissionDto> = emptyList(),
    val weekly: List<MissionDto> = emptyList(),
    @SerialName("streak_days") val streakDays: Int = 0
)
