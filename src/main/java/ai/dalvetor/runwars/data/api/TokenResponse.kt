package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The answer of `auth/verify` and `auth/refresh`; a refresh answers only the tokens, so the rest
 * has defaults.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("device_id") val deviceId: String? = null,
    val user: UserDto? = null,
    @SerialName("is_new") val isNew: Boolean = false,
)
