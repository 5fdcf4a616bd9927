/*
 * Serializable reason holding a required code, where message and segment fall back to null when
 * omitted.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReasonDto(
    val code: String,
    val message: String? = null,
    val segment: SegmentDto? = null
)
