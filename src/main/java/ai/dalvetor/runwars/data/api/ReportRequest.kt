/*
 * Holds a report on one target, named by kind and id, with a reason.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers may omit the comment, which then stays null.
 */
@Serializable
data class ReportRequest(
    @SerialName("target_kind") val targetKind: String,
    @SerialName("target_id") val targetId: String,
    val reason: String,
    val comment: String? = null,
)
