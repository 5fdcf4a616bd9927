/*
 * Serializable kind, doc_version and accepted flag; none has a default, so all three must be
 * present in the JSON.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsentRequest(
    val kind: String,
    @SerialName("doc_version") val docVersion: String,
    val accepted: Boolean,
)
