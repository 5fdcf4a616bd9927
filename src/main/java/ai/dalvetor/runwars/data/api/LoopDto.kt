package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** GeoJSON-петля, площадь, валидация + причина отказа. */
@Serializable
data class LoopDto(
    val geojson: JsonElement? = null,
    @SerialName("area_m2") val areaM2: Double? = null,
    val valid: Boolean = false,
    @SerialName("reject_reason") val rejectReason: String? = null,
)
