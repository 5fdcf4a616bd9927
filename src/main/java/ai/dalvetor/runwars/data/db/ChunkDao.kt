/*
 * Room DAO for the chunks table that tracks each chunk's upload state per activity as 'pending',
 * 'sent' or 'failed'. pending returns queued chunks in seq order, markSent and markFailed move one
 * chunk out of the queue, and resetFrom puts a chunk and all later ones back in.
 */
package ai.dalvetor.runwars.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ChunkDao {
    @Upsert
    suspend fun upsert(chunk: ChunkEntity)

    @Query("SELECT * FROM chunks WHERE activityId = :activityId AND status = 'pending' ORDER BY seq")
    suspend fun pending(activityId: String): List<ChunkEntity>

    @Query("SELECT * FROM chunks WHERE activityId = :activityId AND seq = :seq")
    suspend fun bySeq(activityId: String, seq: Int): ChunkEntity?

    @Query("""UPDATE chunks SET status = 'pending', lastError = NULL
              WHERE activityId = :activityId AND seq >= :fromSeq""")
    /**
     * Re-queues every chunk from fromSeq on, whatever its status, and clears lastError; fromSeq 5
     * requeues 5, 6 and 7 even if sent.
     */
    suspend fun resetFrom(activityId: String, fromSeq: Int)

    @Query("""UPDATE chunks SET status = 'sent', sentAt = :now
              WHERE activityId = :activityId AND seq = :seq""")
    suspend fun markSent(activityId: String, seq: Int, now: Long = System.currentTimeMillis())

    @Query("""UPDATE chunks SET status = 'failed', lastError = :error
              WHERE activityId = :activityId AND seq = :seq""")
    /**
     * A failed chunk leaves pending() and all counts until resetFrom covers its seq.
     */
    suspend fun markFailed(activityId: String, seq: Int, error: String)

    /**
     * Counts across all activities, not one.
     */
    @Query("SELECT COUNT(*) FROM chunks WHERE status = 'pending'")
    suspend fun pendingCount(): Int

    /** Активности, у которых есть неотправленные чанки. */
    @Query("SELECT DISTINCT activityId FROM chunks WHERE status = 'pending'")
    suspend fun activitiesWithPending(): List<String>

    /** Число неотправленных чанков в виде потока. */
    @Query("SELECT COUNT(*) FROM chunks WHERE status = 'pending'")
    fun observePendingCount(): Flow<Int>

    @Query("DELETE FROM chunks WHERE activityId = :activityId")
    suspend fun deleteForActivity(activityId: String)
}
