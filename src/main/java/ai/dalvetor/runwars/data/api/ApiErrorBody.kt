/*
 * Wraps a backend error payload whose `error` object may be absent, which leaves it null.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: ApiErrorDto? = null)
