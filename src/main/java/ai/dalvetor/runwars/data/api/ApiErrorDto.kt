/*
 * Holds one backend error; a missing code defaults to "unknown" and missing details to null.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ApiErrorDto(
    val code: String = "unknown",
    val message: String = "",
    val details: JsonObject? = null,
)
