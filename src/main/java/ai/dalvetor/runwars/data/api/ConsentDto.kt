/*
 * Pairs a required kind with optional doc_version and accepted_at strings, which decode as null
 * when the JSON omits them.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsentDto(
    val kind: String,
    @SerialName("doc_version") val docVersion: String? = null,
    @SerialName("accepted_at") val acceptedAt: String? = null,
)
