package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Место игрока в рейтинге: позиция, очки, клетки. */
@Serializable
data class MeRank(val rank: Int? = null, val points: Int? = null, @SerialName("cells_held") val cellsHeld: Int? = null)
