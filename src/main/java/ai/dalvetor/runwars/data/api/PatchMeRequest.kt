/*
 * Holds optional update fields for kotlinx.serialization, each defaulting to null; two of them map
 * to snake_case JSON keys.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PatchMeRequest(
    val nickname: String? = null,
    val locale: String? = null,
    val visibility: String? = null,
    @SerialName("hide_start_end_m") val hideStartEndM: Int? = null,
    @SerialName("home_district_id") val homeDistrictId: String? = null,
)
