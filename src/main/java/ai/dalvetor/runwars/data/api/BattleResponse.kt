/*
 * Decoded battle payload: the season stays raw JSON or null, and missing district or daily lists
 * become empty.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class BattleResponse(
    val season: JsonObject? = null,
    val districts: List<BattleDistrict> = emptyList(),
    val daily: List<DailyDto> = emptyList(),
)
