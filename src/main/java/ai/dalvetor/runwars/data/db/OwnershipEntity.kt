package ai.dalvetor.runwars.data.db

import androidx.room.Entity

/**
 * Владение зоной (ячейкой `h3`); колонка `world` входит в ключ, чтобы
 * снимок одного мира не затирал другой.
 */
@Entity(
    tableName = "ownership",
    primaryKeys = ["world", "h3"],
)
/**
 * Saving an existing world and h3 pair again replaces the whole row.
 */
data class OwnershipEntity(
    val world: String,
    val h3: String,
    val ownerId: String,
    val ownerDistrictId: String?,
    val strength: Int,
    val capturedAt: Long,
)
