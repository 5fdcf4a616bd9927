/*
 * Decoded capture tallies and raw JSON cells, where absent fields default to zero or empty.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
data class CapturesDto(
    val trail: Int = 0,
    val loop: Int = 0,
    val stolen: Int = 0,
    val reinforced: Int = 0,
    val points: Int = 0,
    val cells: List<JsonArray> = emptyList(),
) {
    /**
     * Sums the four capture counts and leaves out points, so trail 2 and loop 1 give 3.
     */
    val total: Int get() = trail + loop + stolen + reinforced
}
