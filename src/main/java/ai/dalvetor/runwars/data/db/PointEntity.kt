package ai.dalvetor.runwars.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Composite indices support queries that filter by activityId and then sort or range over seq or
 * over tsMs.
 */
@Entity(
    tableName = "points",
    indices = [Index("activityId", "seq"), Index("activityId", "tsMs")]
)
data class PointEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val activityId: String,
    val tsMs: Long,
    val lat: Double,
    val lon: Double,
    val accuracyM: Double,
    val altitudeM: Double,
    val speedMps: Double,
    val bearing: Double,
    val mock: Boolean,
    val stepsCum: Int,
    val seq: Int? = null
)
