package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except attestation_chain is required, so decoding fails when any other key is
 * absent; pub_key is null when no device key could be made.
 */
@Serializable
data class DeviceBlock(
    val model: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("pub_key") val pubKey: String?,
    /**
     * Optional attestation chain; when null the field is omitted from the
     * encoded output.
     */
    @SerialName("attestation_chain") val attestationChain: List<String>? = null,
)
