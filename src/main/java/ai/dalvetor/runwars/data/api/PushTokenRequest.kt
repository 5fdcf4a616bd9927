/*
 * Serializable body that pairs a push provider name with its device token.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(
    val provider: String,
    val token: String
)
