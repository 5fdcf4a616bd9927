/*
 * Holds a segment's optional start and end timestamps as unparsed strings.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With null defaults, decoding succeeds when from_ts or to_ts is missing.
 */
@Serializable
data class SegmentDto(
    @SerialName("from_ts") val fromTs: String? = null,
    @SerialName("to_ts") val toTs: String? = null,
)
