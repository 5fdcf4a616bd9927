/*
 * Finish reply whose status is null when the response omits it.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FinishResponse(
    val status: String? = null,
)
