/*
 * Request body that RunWarsApi.verify posts to auth/verify.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyRequest(
    val email: String,
    val code: String,
    val device: DeviceBlock,
)
