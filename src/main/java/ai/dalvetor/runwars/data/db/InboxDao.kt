/*
 * Gives Room access to the cached inbox: inserts, a newest-first list capped at 200 rows, an
 * unread count, read marking and clearing. A row counts as unread while readAt is NULL, and both
 * observers re-emit when the inbox table changes.
 */
package ai.dalvetor.runwars.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface InboxDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<InboxEntity>)

    /** Keeps an existing row with the same id. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(item: InboxEntity)

    @Query("SELECT * FROM inbox ORDER BY createdAt DESC LIMIT 200")
    fun observeAll(): Flow<List<InboxEntity>>

    @Query("SELECT COUNT(*) FROM inbox WHERE readAt IS NULL")
    fun observeUnread(): Flow<Int>

    @Query("UPDATE inbox SET readAt = :now WHERE id = :id")
    suspend fun markRead(id: String, now: Long = System.currentTimeMillis())

    /**
     * Rows that are already read keep their original readAt.
     */
    @Query("UPDATE inbox SET readAt = :now WHERE readAt IS NULL")
    suspend fun markAllRead(now: Long = System.currentTimeMillis())

    @Query("DELETE FROM inbox")
    suspend fun clear()
}
