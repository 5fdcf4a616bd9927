/*
 * Decodes a user record from JSON with kotlinx.serialization, mapping snake_case keys to
 * properties. Every field except id has a default, so an absent key yields null or an empty list.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Career stats and titles stay as untyped JSON, leaving their structure to callers.
 */
@Serializable
data class UserDto(
    val id: String,
    val email: String? = null,
    val nickname: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("home_district") val homeDistrict: DistrictRef? = null,
    val locale: String? = null,
    val visibility: String? = null,
    @SerialName("hide_start_end_m") val hideStartEndM: Int? = null,
    val consents: List<ConsentDto> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("stats_career") val statsCareer: JsonObject? = null,
    val titles: List<JsonElement> = emptyList(),
)
