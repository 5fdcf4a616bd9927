/*
 * Declares the Room database over six entity tables, exposing DAO accessors that Room implements;
 * build opens it on the application context.
 */
package ai.dalvetor.runwars.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ActivityEntity::class, PointEntity::class, ChunkEntity::class, OwnershipEntity::class, OwnershipMetaEntity::class, InboxEntity::class],
    version = 1,
    exportSchema = false
)
abstract class RunWarsDatabase : RoomDatabase() {
    abstract fun activities(): ActivityDao
    abstract fun points(): PointDao
    abstract fun chunks(): ChunkDao
    abstract fun ownership(): OwnershipDao
    abstract fun inbox(): InboxDao

    companion object {
        /**
         * Each call builds a new instance. A schema version change without a migration drops all
         * tables, losing stored points and activities.
         */
        fun build(context: Context): RunWarsDatabase =
            Room.databaseBuilder(context.applicationContext, RunWarsDatabase::class.java, "runwars.db")
                .fallbackToDestructiveMigration(true)
                .build()
    }
}
