package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ежедневная / еженедельная миссия. */
@Serializable
data class MissionDto(
    val id: String,
    val kind: String = "",
    val title: String = "",
    val target: Double = 0.0,
    val progress: Double = 0.0,
    @SerialName("reward_points") val rewardPoints: Int = 0,
    val status: String = "active"
)
