/*
 * Row type for the chunks table. The composite key (activityId, seq) allows one row per sequence
 * number per activity, and the status index serves the status = 'pending' queries.
 */
package ai.dalvetor.runwars.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * A signed chunk of points waiting for (or done with) upload. [body] is the exact JSON sent to the
 * server; its signature covers the points inside it.
 */
@Entity(
    tableName = "chunks",
    primaryKeys = ["activityId", "seq"],
    indices = [Index("status")],
)
data class ChunkEntity(
    val activityId: String,
    val seq: Int,
    val body: String,
    val status: String,
    val attempts: Int = 0,
    val createdAt: Long,
    val sentAt: Long? = null,
    val lastError: String? = null,
)
