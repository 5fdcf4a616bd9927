package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A player as shown beside a cell, an event or a leaderboard row. */
@Serializable
data class OwnerDto(
    val id: String,
    val nickname: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("district_id") val districtId: String? = null,
)
