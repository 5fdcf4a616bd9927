package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where the city's map tiles and style live. */
@Serializable
data class TilesDto(
    @SerialName("pmtiles_url") val pmtilesUrl: String? = null,
    @SerialName("style_url") val styleUrl: String? = null,
)
