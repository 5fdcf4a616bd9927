/*
 * Gives Room access to locally stored activities: lookups by local id or by serverId, the latest
 * recording, unfinished work and a history list. The Flow variants re-emit whenever the activities
 * table changes. Statuses are plain strings compared in SQL, so 'recording', 'finishing' and
 * 'cancelled' must match what writers store.
 */
package ai.dalvetor.runwars.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityDao {
    /**
     * REPLACE deletes the row with the same primary key and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(activity: ActivityEntity)

    @Update
    suspend fun update(activity: ActivityEntity)

    @Query("SELECT * FROM activities WHERE id = :id")
    suspend fun byId(id: String): ActivityEntity?

    @Query("SELECT * FROM activities WHERE id = :id")
    fun observe(id: String): Flow<ActivityEntity?>

    @Query("SELECT * FROM activities WHERE serverId = :serverId LIMIT 1")
    suspend fun byServerId(serverId: String): ActivityEntity?

    @Query("SELECT * FROM activities WHERE status = 'recording' ORDER BY startedAt DESC LIMIT 1")
    suspend fun activeRecording(): ActivityEntity?

    @Query("SELECT * FROM activities WHERE status = 'recording' ORDER BY startedAt DESC LIMIT 1")
    fun observeActiveRecording(): Flow<ActivityEntity?>

    /**
     * Returns both finishing and recording rows, newest first, or an empty list when there are
     * none.
     */
    @Query("SELECT * FROM activities WHERE status IN ('finishing', 'recording') ORDER BY startedAt DESC")
    suspend fun unfinished(): List<ActivityEntity>

    /**
     * Hides only cancelled rows and caps the result at limit, which defaults to 100.
     */
    @Query("SELECT * FROM activities WHERE status != 'cancelled' ORDER BY startedAt DESC LIMIT :limit")
    fun observeHistory(limit: Int = 100): Flow<List<ActivityEntity>>

    @Query("DELETE FROM activities WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Touches only status and updatedAt, and an unknown id changes nothing.
     */
    @Query("UPDATE activities SET status = :status, updatedAt = :now WHERE id = :id")
    suspend fun setStatus(id: String, status: String, now: Long)
}
