/*
 * Serializable per-district battle standing, with its counts defaulting to zero.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key cells_held maps to cellsHeld; color may be null.
 */
@Serializable
data class BattleDistrict(
    val id: String,
    val name: String,
    val color: String? = null,
    @SerialName("cells_held") val cellsHeld: Int = 0,
    val points: Int = 0,
    val players: Int = 0,
    val rank: Int = 0,
)
