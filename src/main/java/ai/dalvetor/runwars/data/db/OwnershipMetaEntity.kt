/*
 * One Room row per world, holding its asOf text and syncedAt number.
 */
package ai.dalvetor.runwars.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ownership_meta")
data class OwnershipMetaEntity(
    @PrimaryKey val world: String,
    val asOf: String,
    val syncedAt: Long,
)
