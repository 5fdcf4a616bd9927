package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// PROFILE / ACHIEVEMENTS

@Serializable
data class AchievementDto(
    val code: String,
    val title: String = "",
    // null ⇒ still locked for this user.
    @SerialName("unlocked_at") val unlockedAt: String? = null,
    // Optional hint on how to earn this achievement.
    val hint: String? = null,
)
