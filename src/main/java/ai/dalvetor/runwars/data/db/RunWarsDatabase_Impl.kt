package ai.dalvetor.runwars.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RunWarsDatabase_Impl : RunWarsDatabase() {
  private val _activityDao: Lazy<ActivityDao> = lazy {
    ActivityDao_Impl(this)
  }

  private val _pointDao: Lazy<PointDao> = lazy {
    PointDao_Impl(this)
  }

  private val _chunkDao: Lazy<ChunkDao> = lazy {
    ChunkDao_Impl(this)
  }

  private val _ownershipDao: Lazy<OwnershipDao> = lazy {
    OwnershipDao_Impl(this)
  }

  private val _inboxDao: Lazy<InboxDao> = lazy {
    InboxDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "8517fdb6fd3179fb2822672fd026efe1", "88f0186c8372088a9e77390b4a79fb21") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activities` (`id` TEXT NOT NULL, `serverId` TEXT, `world` TEXT NOT NULL, `status` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER, `lastMovementAt` INTEGER NOT NULL, `distanceM` REAL NOT NULL, `durationS` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `stepsBase` INTEGER NOT NULL, `pointCount` INTEGER NOT NULL, `lastSeq` INTEGER NOT NULL, `chunkIntervalS` INTEGER NOT NULL, `maxChunkPoints` INTEGER NOT NULL, `finishSignature` TEXT, `finishedAtIso` TEXT, `serverStatus` TEXT, `verdict` TEXT, `summaryJson` TEXT, `lastError` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activities_status` ON `activities` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activities_startedAt` ON `activities` (`startedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `points` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activityId` TEXT NOT NULL, `tsMs` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `accuracyM` REAL NOT NULL, `altitudeM` REAL NOT NULL, `speedMps` REAL NOT NULL, `bearing` REAL NOT NULL, `mock` INTEGER NOT NULL, `stepsCum` INTEGER NOT NULL, `seq` INTEGER)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_points_activityId_tsMs` ON `points` (`activityId`, `tsMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_points_activityId_seq` ON `points` (`activityId`, `seq`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chunks` (`activityId` TEXT NOT NULL, `seq` INTEGER NOT NULL, `body` TEXT NOT NULL, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `sentAt` INTEGER, `lastError` TEXT, PRIMARY KEY(`activityId`, `seq`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chunks_status` ON `chunks` (`status`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ownership` (`world` TEXT NOT NULL, `h3` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `ownerDistrictId` TEXT, `strength` INTEGER NOT NULL, `capturedAt` INTEGER NOT NULL, PRIMARY KEY(`world`, `h3`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ownership_world_ownerId` ON `ownership` (`world`, `ownerId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ownership_world_ownerDistrictId` ON `ownership` (`world`, `ownerDistrictId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ownership_meta` (`world` TEXT NOT NULL, `asOf` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`world`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inbox` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT, `body` TEXT, `deeplink` TEXT, `payloadJson` TEXT, `createdAt` INTEGER NOT NULL, `readAt` INTEGER, `local` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inbox_createdAt` ON `inbox` (`createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8517fdb6fd3179fb2822672fd026efe1')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `activities`")
        connection.execSQL("DROP TABLE IF EXISTS `points`")
        connection.execSQL("DROP TABLE IF EXISTS `chunks`")
        connection.execSQL("DROP TABLE IF EXISTS `ownership`")
        connection.execSQL("DROP TABLE IF EXISTS `ownership_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `inbox`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        this@RunWarsDatabase_Impl.internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsActivities: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsActivities.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("world", TableInfo.Column("world", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("lastMovementAt", TableInfo.Column("lastMovementAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("distanceM", TableInfo.Column("distanceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("durationS", TableInfo.Column("durationS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("stepsBase", TableInfo.Column("stepsBase", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("pointCount", TableInfo.Column("pointCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("lastSeq", TableInfo.Column("lastSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("chunkIntervalS", TableInfo.Column("chunkIntervalS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("maxChunkPoints", TableInfo.Column("maxChunkPoints", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("finishSignature", TableInfo.Column("finishSignature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("finishedAtIso", TableInfo.Column("finishedAtIso", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("serverStatus", TableInfo.Column("serverStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("verdict", TableInfo.Column("verdict", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("summaryJson", TableInfo.Column("summaryJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivities: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesActivities: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesActivities.add(TableInfo.Index("index_activities_status", false, listOf("status"),
            listOf("ASC")))
        _indicesActivities.add(TableInfo.Index("index_activities_startedAt", false,
            listOf("startedAt"), listOf("ASC")))
        val _infoActivities: TableInfo = TableInfo("activities", _columnsActivities,
            _foreignKeysActivities, _indicesActivities)
        val _existingActivities: TableInfo = read(connection, "activities")
        if (!_infoActivities.equals(_existingActivities)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |activities(ai.dalvetor.runwars.data.db.ActivityEntity).
              | Expected:
              |""".trimMargin() + _infoActivities + """
              |
              | Found:
              |""".trimMargin() + _existingActivities)
        }
        val _columnsPoints: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPoints.put("rowId", TableInfo.Column("rowId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("activityId", TableInfo.Column("activityId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("tsMs", TableInfo.Column("tsMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("lon", TableInfo.Column("lon", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("accuracyM", TableInfo.Column("accuracyM", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("altitudeM", TableInfo.Column("altitudeM", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("speedMps", TableInfo.Column("speedMps", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("bearing", TableInfo.Column("bearing", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("mock", TableInfo.Column("mock", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("stepsCum", TableInfo.Column("stepsCum", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("seq", TableInfo.Column("seq", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPoints: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesPoints: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesPoints.add(TableInfo.Index("index_points_activityId_tsMs", false,
            listOf("activityId", "tsMs"), listOf("ASC", "ASC")))
        _indicesPoints.add(TableInfo.Index("index_points_activityId_seq", false,
            listOf("activityId", "seq"), listOf("ASC", "ASC")))
        val _infoPoints: TableInfo = TableInfo("points", _columnsPoints, _foreignKeysPoints,
            _indicesPoints)
        val _existingPoints: TableInfo = read(connection, "points")
        if (!_infoPoints.equals(_existingPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |points(ai.dalvetor.runwars.data.db.PointEntity).
              | Expected:
              |""".trimMargin() + _infoPoints + """
              |
              | Found:
              |""".trimMargin() + _existingPoints)
        }
        val _columnsChunks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsChunks.put("activityId", TableInfo.Column("activityId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChunks.put("seq", TableInfo.Column("seq", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChunks.put("body", TableInfo.Column("body", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChunks.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChunks.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChunks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChunks.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChunks.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChunks: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesChunks: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesChunks.add(TableInfo.Index("index_chunks_status", false, listOf("status"),
            listOf("ASC")))
        val _infoChunks: TableInfo = TableInfo("chunks", _columnsChunks, _foreignKeysChunks,
            _indicesChunks)
        val _existingChunks: TableInfo = read(connection, "chunks")
        if (!_infoChunks.equals(_existingChunks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chunks(ai.dalvetor.runwars.data.db.ChunkEntity).
              | Expected:
              |""".trimMargin() + _infoChunks + """
              |
              | Found:
              |""".trimMargin() + _existingChunks)
        }
        val _columnsOwnership: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOwnership.put("world", TableInfo.Column("world", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnership.put("h3", TableInfo.Column("h3", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnership.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnership.put("ownerDistrictId", TableInfo.Column("ownerDistrictId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnership.put("strength", TableInfo.Column("strength", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnership.put("capturedAt", TableInfo.Column("capturedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOwnership: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesOwnership: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesOwnership.add(TableInfo.Index("index_ownership_world_ownerId", false,
            listOf("world", "ownerId"), listOf("ASC", "ASC")))
        _indicesOwnership.add(TableInfo.Index("index_ownership_world_ownerDistrictId", false,
            listOf("world", "ownerDistrictId"), listOf("ASC", "ASC")))
        val _infoOwnership: TableInfo = TableInfo("ownership", _columnsOwnership,
            _foreignKeysOwnership, _indicesOwnership)
        val _existingOwnership: TableInfo = read(connection, "ownership")
        if (!_infoOwnership.equals(_existingOwnership)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ownership(ai.dalvetor.runwars.data.db.OwnershipEntity).
              | Expected:
              |""".trimMargin() + _infoOwnership + """
              |
              | Found:
              |""".trimMargin() + _existingOwnership)
        }
        val _columnsOwnershipMeta: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOwnershipMeta.put("world", TableInfo.Column("world", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnershipMeta.put("asOf", TableInfo.Column("asOf", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnershipMeta.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOwnershipMeta: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesOwnershipMeta: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoOwnershipMeta: TableInfo = TableInfo("ownership_meta", _columnsOwnershipMeta,
            _foreignKeysOwnershipMeta, _indicesOwnershipMeta)
        val _existingOwnershipMeta: TableInfo = read(connection, "ownership_meta")
        if (!_infoOwnershipMeta.equals(_existingOwnershipMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ownership_meta(ai.dalvetor.runwars.data.db.OwnershipMetaEntity).
              | Expected:
              |""".trimMargin() + _infoOwnershipMeta + """
              |
              | Found:
              |""".trimMargin() + _existingOwnershipMeta)
        }
        val _columnsInbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInbox.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("title", TableInfo.Column("title", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("body", TableInfo.Column("body", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("deeplink", TableInfo.Column("deeplink", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("readAt", TableInfo.Column("readAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("local", TableInfo.Column("local", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInbox: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesInbox: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesInbox.add(TableInfo.Index("index_inbox_createdAt", false, listOf("createdAt"),
            listOf("ASC")))
        val _infoInbox: TableInfo = TableInfo("inbox", _columnsInbox, _foreignKeysInbox,
            _indicesInbox)
        val _existingInbox: TableInfo = read(connection, "inbox")
        if (!_infoInbox.equals(_existingInbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |inbox(ai.dalvetor.runwars.data.db.InboxEntity).
              | Expected:
              |""".trimMargin() + _infoInbox + """
              |
              | Found:
              |""".trimMargin() + _existingInbox)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "activities", "points",
        "chunks", "ownership", "ownership_meta", "inbox")
  }

  public override fun clearAllTables() {
    super.performClear(false, "activities", "points", "chunks", "ownership", "ownership_meta",
        "inbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ActivityDao::class, ActivityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PointDao::class, PointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChunkDao::class, ChunkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OwnershipDao::class, OwnershipDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InboxDao::class, InboxDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun activities(): ActivityDao = _activityDao.value

  public override fun points(): PointDao = _pointDao.value

  public override fun chunks(): ChunkDao = _chunkDao.value

  public override fun ownership(): OwnershipDao = _ownershipDao.value

  public override fun inbox(): InboxDao = _inboxDao.value
}
