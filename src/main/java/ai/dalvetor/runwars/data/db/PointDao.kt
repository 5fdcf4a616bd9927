/*
 * Room DAO over the points table, where every read, count and delete is scoped to one activityId.
 * Points are appended one at a time and read back oldest-first, either once or as a Flow that
 * re-emits on change. The pending, pendingCount and assignSeq methods form a batching cycle. A
 * caller takes up to limit points whose seq is still null, then stamps their rowIds with a single
 * seq value. Once stamped, those rows drop out of pending and pendingCount.
 */
package ai.dalvetor.runwars.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PointDao {
    /**
     * ABORT makes a conflicting insert throw rather than replace the stored row; the returned Long
     * is the new row's id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(point: PointEntity): Long

    @Query("SELECT * FROM points WHERE activityId = :activityId ORDER BY tsMs ASC")
    suspend fun all(activityId: String): List<PointEntity>

    @Query("SELECT * FROM points WHERE activityId = :activityId ORDER BY tsMs ASC")
    fun observeAll(activityId: String): Flow<List<PointEntity>>

    /** Точки без назначенного seq, по возрастанию времени. */
    @Query("SELECT * FROM points WHERE activityId = :activityId AND seq IS NULL ORDER BY tsMs ASC LIMIT :limit")
    suspend fun pending(activityId: String, limit: Int): List<PointEntity>

    /**
     * Counts only the rows still waiting for a seq, matching the rows that pending would return if
     * the limit were unbounded.
     */
    @Query("SELECT COUNT(*) FROM points WHERE activityId = :activityId AND seq IS NULL")
    suspend fun pendingCount(activityId: String): Int

    @Query("SELECT COUNT(*) FROM points WHERE activityId = :activityId")
    suspend fun count(activityId: String): Int

    /**
     * Orders newest-first and keeps one row, so the result is null when the activity has no
     * points.
     */
    @Query("SELECT * FROM points WHERE activityId = :activityId ORDER BY tsMs DESC LIMIT 1")
    suspend fun last(activityId: String): PointEntity?

    @Query("UPDATE points SET seq = :seq WHERE rowId IN (:rowIds)")
    suspend fun assignSeq(rowIds: List<Long>, seq: Int)

    /**
     * Removes every point of the activity whether or not it has a seq.
     */
    @Query("DELETE FROM points WHERE activityId = :activityId")
    suspend fun deleteForActivity(activityId: String)
}
