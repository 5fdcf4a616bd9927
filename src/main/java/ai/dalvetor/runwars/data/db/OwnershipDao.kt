/*
 * Gives Room access to cached cell ownership per world, plus one ownership_meta row per world
 * holding the server's as_of and the local sync time. Every read filters by world. applyDelta
 * combines the write queries into one transaction, so the cells and the meta row change together.
 */
package ai.dalvetor.runwars.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class OwnershipDao {
    @Query("SELECT * FROM ownership WHERE world = :world")
    abstract fun observeAll(world: String): Flow<List<OwnershipEntity>>

    @Query("SELECT * FROM ownership WHERE world = :world")
    abstract suspend fun all(world: String): List<OwnershipEntity>

    /**
     * Counts cells in that world whose ownerId equals userId.
     */
    @Query("SELECT COUNT(*) FROM ownership WHERE world = :world AND ownerId = :userId")
    abstract fun observeMineCount(world: String, userId: String): Flow<Int>

    @Query("SELECT * FROM ownership_meta WHERE world = :world")
    abstract suspend fun meta(world: String): OwnershipMetaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertCells(cells: List<OwnershipEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertMeta(meta: OwnershipMetaEntity)

    @Query("DELETE FROM ownership WHERE world = :world")
    abstract suspend fun clearWorld(world: String)

    @Query("DELETE FROM ownership WHERE world = :world AND h3 IN (:h3s)")
    abstract suspend fun deleteCells(world: String, h3s: List<String>)

    /**
     * One sync answer in one transaction: a full answer replaces the world's cells, a delta
     * upserts [changed] and deletes [removed]; the world's `as_of` is stored with it.
     */
    @Transaction
    open suspend fun applyDelta(world: String, full: Boolean, changed: List<OwnershipEntity>, removed: List<String>, asOf: String) {
        // A full answer first wipes the world, so any cell absent from changed disappears.
        if (full) clearWorld(world)
        upsertCells(changed)
        // Deletion runs after the upsert, so an h3 in both lists ends up removed; no delete is
        // issued for an empty list.
        if (removed.isNotEmpty()) deleteCells(world, removed)
        // syncedAt is the device clock at the moment the answer is applied, while asOf comes from
        // the server answer.
        upsertMeta(OwnershipMetaEntity(world, asOf, System.currentTimeMillis()))
    }
}
