/*
 * Stores, reads and watches rows of the activities table in SQLite through the RoomDatabase given
 * at construction, which is the only state the methods share. Writes go two ways. Two statement
 * adapters either insert-or-replace a whole row or rewrite every column of the row whose id
 * matches, while delete and setStatus run their own short statements. Suspending reads run one
 * query and turn the first row, or every row, into an ActivityEntity, finding each column by name.
 * The three observing methods return flows that run the same kind of query again after writes to
 * activities, so collectors see changes made through this class.
 */
package ai.dalvetor.runwars.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ActivityDao against one RoomDatabase. Every SQL string below names the activities
 * table and its 22 columns in one fixed order. Adding, removing or reordering a column therefore
 * means changing the insert list, the update SET list, every bind index and every ActivityEntity
 * constructor call together.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "UNUSED_VARIABLE")
public class ActivityDao_Impl(
  __db: RoomDatabase,
) : ActivityDao {
  /**
   * Database behind every query, write and flow below. It is assigned once in init and never
   * replaced.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Adapter behind upsert. Its statement text comes from createQuery, and bind fills the 22
   * placeholders from one entity before each run.
   */
  private val __insertAdapterOfActivityEntity: EntityInsertAdapter<ActivityEntity> = object :
      EntityInsertAdapter<ActivityEntity>() {
    // When the new row clashes with an existing row on a unique or primary key, OR REPLACE makes
    // SQLite delete the existing row and insert this one, so the call replaces rather than fails.
    // Calling upsert twice with the same id leaves one row holding the second call's values.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `activities` (`id`,`serverId`,`world`,`status`,`startedAt`,`finishedAt`,`lastMovementAt`,`distanceM`,`durationS`,`steps`,`stepsBase`,`pointCount`,`lastSeq`,`chunkIntervalS`,`maxChunkPoints`,`finishSignature`,`finishedAtIso`,`serverStatus`,`verdict`,`summaryJson`,`lastError`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholders are numbered from 1 in the order of the column list above, so index 1 is id and
    // index 22 is updatedAt. Each nullable property is bound as SQL NULL when it is null, instead
    // of as text or a number.
    protected override fun bind(statement: SQLiteStatement, entity: ActivityEntity) {
      statement.bindText(1, entity.id)
      // A null serverId is stored as NULL. byServerId compares with = ?, which is never true
      // against NULL, so such rows are never found by that lookup.
      val _tmpServerId: String? = entity.serverId
      if (_tmpServerId == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpServerId)
      }
      statement.bindText(3, entity.world)
      statement.bindText(4, entity.status)
      // startedAt is a non-null Long. activeRecording, observeActiveRecording, unfinished and
      // observeHistory all sort by it descending, so its value decides which row they return
      // first.
      statement.bindLong(5, entity.startedAt)
      // finishedAt is the one nullable integer column. A null here binds NULL, and the read
      // methods turn that NULL back into null through isNull.
      val _tmpFinishedAt: Long? = entity.finishedAt
      if (_tmpFinishedAt == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpFinishedAt)
      }
      statement.bindLong(7, entity.lastMovementAt)
      // distanceM is the only real-number value bound, and every read method takes it back with
      // getDouble.
      statement.bindDouble(8, entity.distanceM)
      statement.bindLong(9, entity.durationS)
      // The Int properties at indices 10 to 15 are widened with toLong because bindLong is the
      // integer binder used here. The read methods narrow them back with toInt.
      statement.bindLong(10, entity.steps.toLong())
      statement.bindLong(11, entity.stepsBase.toLong())
      statement.bindLong(12, entity.pointCount.toLong())
      statement.bindLong(13, entity.lastSeq.toLong())
      statement.bindLong(14, entity.chunkIntervalS.toLong())
      statement.bindLong(15, entity.maxChunkPoints.toLong())
      val _tmpFinishSignature: String? = entity.finishSignature
      if (_tmpFinishSignature == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpFinishSignature)
      }
      val _tmpFinishedAtIso: String? = entity.finishedAtIso
      if (_tmpFinishedAtIso == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpFinishedAtIso)
      }
      val _tmpServerStatus: String? = entity.serverStatus
      if (_tmpServerStatus == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpServerStatus)
      }
      val _tmpVerdict: String? = entity.verdict
      if (_tmpVerdict == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpVerdict)
      }
      val _tmpSummaryJson: String? = entity.summaryJson
      if (_tmpSummaryJson == null) {
        statement.bindNull(20)
      } else {
        statement.bindText(20, _tmpSummaryJson)
      }
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpLastError)
      }
      // updatedAt is last in the column list. setStatus writes this same column on its own,
      // without touching the rest of the row.
      statement.bindLong(22, entity.updatedAt)
    }
  }

  /**
   * Adapter behind update. It rewrites every column of the row whose id equals the entity's id.
   * When that id is absent it matches no row and inserts nothing.
   */
  private val __updateAdapterOfActivityEntity: EntityDeleteOrUpdateAdapter<ActivityEntity> = object
      : EntityDeleteOrUpdateAdapter<ActivityEntity>() {
    // OR ABORT means a constraint violation stops this statement and undoes its own changes,
    // raising an error instead of replacing or ignoring rows. SET includes id itself, bound to the
    // same value used in the WHERE clause, so the key stays as it was.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `activities` SET `id` = ?,`serverId` = ?,`world` = ?,`status` = ?,`startedAt` = ?,`finishedAt` = ?,`lastMovementAt` = ?,`distanceM` = ?,`durationS` = ?,`steps` = ?,`stepsBase` = ?,`pointCount` = ?,`lastSeq` = ?,`chunkIntervalS` = ?,`maxChunkPoints` = ?,`finishSignature` = ?,`finishedAtIso` = ?,`serverStatus` = ?,`verdict` = ?,`summaryJson` = ?,`lastError` = ?,`updatedAt` = ? WHERE `id` = ?"

    // Indices 1 to 22 mirror the insert adapter's binding exactly. Both bind blocks have to change
    // together whenever the entity or column list changes.
    protected override fun bind(statement: SQLiteStatement, entity: ActivityEntity) {
      statement.bindText(1, entity.id)
      val _tmpServerId: String? = entity.serverId
      if (_tmpServerId == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpServerId)
      }
      statement.bindText(3, entity.world)
      statement.bindText(4, entity.status)
      statement.bindLong(5, entity.startedAt)
      val _tmpFinishedAt: Long? = entity.finishedAt
      if (_tmpFinishedAt == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpFinishedAt)
      }
      statement.bindLong(7, entity.lastMovementAt)
      statement.bindDouble(8, entity.distanceM)
      statement.bindLong(9, entity.durationS)
      statement.bindLong(10, entity.steps.toLong())
      statement.bindLong(11, entity.stepsBase.toLong())
      statement.bindLong(12, entity.pointCount.toLong())
      statement.bindLong(13, entity.lastSeq.toLong())
      statement.bindLong(14, entity.chunkIntervalS.toLong())
      statement.bindLong(15, entity.maxChunkPoints.toLong())
      val _tmpFinishSignature: String? = entity.finishSignature
      if (_tmpFinishSignature == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpFinishSignature)
      }
      val _tmpFinishedAtIso: String? = entity.finishedAtIso
      if (_tmpFinishedAtIso == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpFinishedAtIso)
      }
      val _tmpServerStatus: String? = entity.serverStatus
      if (_tmpServerStatus == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpServerStatus)
      }
      val _tmpVerdict: String? = entity.verdict
      if (_tmpVerdict == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpVerdict)
      }
      val _tmpSummaryJson: String? = entity.summaryJson
      if (_tmpSummaryJson == null) {
        statement.bindNull(20)
      } else {
        statement.bindText(20, _tmpSummaryJson)
      }
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpLastError)
      }
      statement.bindLong(22, entity.updatedAt)
      // The 23rd placeholder is the WHERE id, bound from the same entity.id as index 1. An entity
      // whose id matches no row updates zero rows, and the call returns without error.
      statement.bindText(23, entity.id)
    }
  }

  /**
   * Runs the insert-or-replace on a writable connection inside a transaction, so the row is
   * written whole or not at all. Afterwards the flows below, which watch activities, run their
   * queries again.
   */
  public override suspend fun upsert(activity: ActivityEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfActivityEntity.insert(_connection, activity)
  }

  /**
   * Works like upsert but goes through the UPDATE adapter, also on a writable connection inside a
   * transaction. The row count from handle is not returned, since the method returns Unit, so
   * callers cannot see whether any row matched.
   */
  public override suspend fun update(activity: ActivityEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfActivityEntity.handle(_connection, activity)
  }

  /**
   * Reads one activity by id on a read-only connection without a transaction. Returns null when no
   * row has that id.
   */
  public override suspend fun byId(id: String): ActivityEntity? = performSuspending(__db, true,
      false) { _connection ->
    val _sql: String = "SELECT * FROM activities WHERE id = ?"
    // use closes the prepared statement when the block ends, including when a column lookup or
    // read throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Binds the caller's id to the only placeholder, index 1.
      _stmt.bindText(_argIndex, id)
      // Columns are looked up by name in the result of SELECT *, so their position in the table
      // does not matter. A name missing from the table throws before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfWorld: Int = getColumnIndexOrThrow(_stmt, "world")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
      val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
      val _columnIndexOfLastMovementAt: Int = getColumnIndexOrThrow(_stmt, "lastMovementAt")
      val _columnIndexOfDistanceM: Int = getColumnIndexOrThrow(_stmt, "distanceM")
      val _columnIndexOfDurationS: Int = getColumnIndexOrThrow(_stmt, "durationS")
      val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
      val _columnIndexOfStepsBase: Int = getColumnIndexOrThrow(_stmt, "stepsBase")
      val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
      val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "lastSeq")
      val _columnIndexOfChunkIntervalS: Int = getColumnIndexOrThrow(_stmt, "chunkIntervalS")
      val _columnIndexOfMaxChunkPoints: Int = getColumnIndexOrThrow(_stmt, "maxChunkPoints")
      val _columnIndexOfFinishSignature: Int = getColumnIndexOrThrow(_stmt, "finishSignature")
      val _columnIndexOfFinishedAtIso: Int = getColumnIndexOrThrow(_stmt, "finishedAtIso")
      val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
      val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
      val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      // Only the first row is read. step returns true when a row is available and false when the
      // query matched nothing, and false leads to the null result.
      val _result: ActivityEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpServerId: String?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
        }
        val _tmpWorld: String
        _tmpWorld = _stmt.getText(_columnIndexOfWorld)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpStartedAt: Long
        _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
        val _tmpFinishedAt: Long?
        if (_stmt.isNull(_columnIndexOfFinishedAt)) {
          _tmpFinishedAt = null
        } else {
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
        }
        val _tmpLastMovementAt: Long
        _tmpLastMovementAt = _stmt.getLong(_columnIndexOfLastMovementAt)
        val _tmpDistanceM: Double
        _tmpDistanceM = _stmt.getDouble(_columnIndexOfDistanceM)
        val _tmpDurationS: Long
        _tmpDurationS = _stmt.getLong(_columnIndexOfDurationS)
        val _tmpSteps: Int
        // Integer columns come back as Long and are narrowed with toInt, which keeps only the low
        // 32 bits. For example, a stored 2147483648 would be read as -2147483648.
        _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
        val _tmpStepsBase: Int
        _tmpStepsBase = _stmt.getLong(_columnIndexOfStepsBase).toInt()
        val _tmpPointCount: Int
        _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
        val _tmpLastSeq: Int
        _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq).toInt()
        val _tmpChunkIntervalS: Int
        _tmpChunkIntervalS = _stmt.getLong(_columnIndexOfChunkIntervalS).toInt()
        val _tmpMaxChunkPoints: Int
        _tmpMaxChunkPoints = _stmt.getLong(_columnIndexOfMaxChunkPoints).toInt()
        val _tmpFinishSignature: String?
        if (_stmt.isNull(_columnIndexOfFinishSignature)) {
          _tmpFinishSignature = null
        } else {
          _tmpFinishSignature = _stmt.getText(_columnIndexOfFinishSignature)
        }
        val _tmpFinishedAtIso: String?
        if (_stmt.isNull(_columnIndexOfFinishedAtIso)) {
          _tmpFinishedAtIso = null
        } else {
          _tmpFinishedAtIso = _stmt.getText(_columnIndexOfFinishedAtIso)
        }
        val _tmpServerStatus: String?
        if (_stmt.isNull(_columnIndexOfServerStatus)) {
          _tmpServerStatus = null
        } else {
          _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
        }
        val _tmpVerdict: String?
        if (_stmt.isNull(_columnIndexOfVerdict)) {
          _tmpVerdict = null
        } else {
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
        }
        val _tmpSummaryJson: String?
        if (_stmt.isNull(_columnIndexOfSummaryJson)) {
          _tmpSummaryJson = null
        } else {
          _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
        }
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        // Arguments are passed by position in the order of the insert column list. Any reordering
        // of ActivityEntity's constructor parameters has to be mirrored in every call like this
        // one.
        _result =
            ActivityEntity(_tmpId,_tmpServerId,_tmpWorld,_tmpStatus,_tmpStartedAt,_tmpFinishedAt,_tmpLastMovementAt,_tmpDistanceM,_tmpDurationS,_tmpSteps,_tmpStepsBase,_tmpPointCount,_tmpLastSeq,_tmpChunkIntervalS,_tmpMaxChunkPoints,_tmpFinishSignature,_tmpFinishedAtIso,_tmpServerStatus,_tmpVerdict,_tmpSummaryJson,_tmpLastError,_tmpUpdatedAt)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Returns a flow of the row with this id. createFlow runs the query when collected and again
   * after writes to activities, emitting null while no row has that id, for example after delete
   * removes it.
   */
  public override fun observe(id: String): Flow<ActivityEntity?> {
    val _sql: String = "SELECT * FROM activities WHERE id = ?"
    // The first argument false runs each query outside a transaction. The array names the tables
    // whose changes start a new run, so a query that also read another table would need that table
    // listed too.
    return createFlow(__db, false, arrayOf("activities")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // id is captured by the lambda and bound again on every run, so each emission reads the
        // same id.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfWorld: Int = getColumnIndexOrThrow(_stmt, "world")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLastMovementAt: Int = getColumnIndexOrThrow(_stmt, "lastMovementAt")
        val _columnIndexOfDistanceM: Int = getColumnIndexOrThrow(_stmt, "distanceM")
        val _columnIndexOfDurationS: Int = getColumnIndexOrThrow(_stmt, "durationS")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStepsBase: Int = getColumnIndexOrThrow(_stmt, "stepsBase")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
        val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "lastSeq")
        val _columnIndexOfChunkIntervalS: Int = getColumnIndexOrThrow(_stmt, "chunkIntervalS")
        val _columnIndexOfMaxChunkPoints: Int = getColumnIndexOrThrow(_stmt, "maxChunkPoints")
        val _columnIndexOfFinishSignature: Int = getColumnIndexOrThrow(_stmt, "finishSignature")
        val _columnIndexOfFinishedAtIso: Int = getColumnIndexOrThrow(_stmt, "finishedAtIso")
        val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
        val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
        val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ActivityEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpWorld: String
          _tmpWorld = _stmt.getText(_columnIndexOfWorld)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpLastMovementAt: Long
          _tmpLastMovementAt = _stmt.getLong(_columnIndexOfLastMovementAt)
          val _tmpDistanceM: Double
          _tmpDistanceM = _stmt.getDouble(_columnIndexOfDistanceM)
          val _tmpDurationS: Long
          _tmpDurationS = _stmt.getLong(_columnIndexOfDurationS)
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpStepsBase: Int
          _tmpStepsBase = _stmt.getLong(_columnIndexOfStepsBase).toInt()
          val _tmpPointCount: Int
          _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          val _tmpLastSeq: Int
          _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq).toInt()
          val _tmpChunkIntervalS: Int
          _tmpChunkIntervalS = _stmt.getLong(_columnIndexOfChunkIntervalS).toInt()
          val _tmpMaxChunkPoints: Int
          _tmpMaxChunkPoints = _stmt.getLong(_columnIndexOfMaxChunkPoints).toInt()
          val _tmpFinishSignature: String?
          if (_stmt.isNull(_columnIndexOfFinishSignature)) {
            _tmpFinishSignature = null
          } else {
            _tmpFinishSignature = _stmt.getText(_columnIndexOfFinishSignature)
          }
          val _tmpFinishedAtIso: String?
          if (_stmt.isNull(_columnIndexOfFinishedAtIso)) {
            _tmpFinishedAtIso = null
          } else {
            _tmpFinishedAtIso = _stmt.getText(_columnIndexOfFinishedAtIso)
          }
          val _tmpServerStatus: String?
          if (_stmt.isNull(_columnIndexOfServerStatus)) {
            _tmpServerStatus = null
          } else {
            _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
          }
          val _tmpVerdict: String?
          if (_stmt.isNull(_columnIndexOfVerdict)) {
            _tmpVerdict = null
          } else {
            _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          }
          val _tmpSummaryJson: String?
          if (_stmt.isNull(_columnIndexOfSummaryJson)) {
            _tmpSummaryJson = null
          } else {
            _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Each run builds a new ActivityEntity from the row as it is stored at that moment.
          _result =
              ActivityEntity(_tmpId,_tmpServerId,_tmpWorld,_tmpStatus,_tmpStartedAt,_tmpFinishedAt,_tmpLastMovementAt,_tmpDistanceM,_tmpDurationS,_tmpSteps,_tmpStepsBase,_tmpPointCount,_tmpLastSeq,_tmpChunkIntervalS,_tmpMaxChunkPoints,_tmpFinishSignature,_tmpFinishedAtIso,_tmpServerStatus,_tmpVerdict,_tmpSummaryJson,_tmpLastError,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      }
    }
  }

  /**
   * Looks up an activity by serverId. LIMIT 1 stops after the first match, and with no ORDER BY,
   * SQLite alone decides which row is returned when several share one serverId.
   */
  public override suspend fun byServerId(serverId: String): ActivityEntity? = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM activities WHERE serverId = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Binds the non-null serverId. Rows stored with a null serverId never satisfy = ?.
      _stmt.bindText(_argIndex, serverId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfWorld: Int = getColumnIndexOrThrow(_stmt, "world")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
      val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
      val _columnIndexOfLastMovementAt: Int = getColumnIndexOrThrow(_stmt, "lastMovementAt")
      val _columnIndexOfDistanceM: Int = getColumnIndexOrThrow(_stmt, "distanceM")
      val _columnIndexOfDurationS: Int = getColumnIndexOrThrow(_stmt, "durationS")
      val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
      val _columnIndexOfStepsBase: Int = getColumnIndexOrThrow(_stmt, "stepsBase")
      val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
      val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "lastSeq")
      val _columnIndexOfChunkIntervalS: Int = getColumnIndexOrThrow(_stmt, "chunkIntervalS")
      val _columnIndexOfMaxChunkPoints: Int = getColumnIndexOrThrow(_stmt, "maxChunkPoints")
      val _columnIndexOfFinishSignature: Int = getColumnIndexOrThrow(_stmt, "finishSignature")
      val _columnIndexOfFinishedAtIso: Int = getColumnIndexOrThrow(_stmt, "finishedAtIso")
      val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
      val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
      val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: ActivityEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpServerId: String?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
        }
        val _tmpWorld: String
        _tmpWorld = _stmt.getText(_columnIndexOfWorld)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpStartedAt: Long
        _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
        val _tmpFinishedAt: Long?
        if (_stmt.isNull(_columnIndexOfFinishedAt)) {
          _tmpFinishedAt = null
        } else {
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
        }
        val _tmpLastMovementAt: Long
        _tmpLastMovementAt = _stmt.getLong(_columnIndexOfLastMovementAt)
        val _tmpDistanceM: Double
        _tmpDistanceM = _stmt.getDouble(_columnIndexOfDistanceM)
        val _tmpDurationS: Long
        _tmpDurationS = _stmt.getLong(_columnIndexOfDurationS)
        val _tmpSteps: Int
        _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
        val _tmpStepsBase: Int
        _tmpStepsBase = _stmt.getLong(_columnIndexOfStepsBase).toInt()
        val _tmpPointCount: Int
        _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
        val _tmpLastSeq: Int
        _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq).toInt()
        val _tmpChunkIntervalS: Int
        _tmpChunkIntervalS = _stmt.getLong(_columnIndexOfChunkIntervalS).toInt()
        val _tmpMaxChunkPoints: Int
        _tmpMaxChunkPoints = _stmt.getLong(_columnIndexOfMaxChunkPoints).toInt()
        val _tmpFinishSignature: String?
        if (_stmt.isNull(_columnIndexOfFinishSignature)) {
          _tmpFinishSignature = null
        } else {
          _tmpFinishSignature = _stmt.getText(_columnIndexOfFinishSignature)
        }
        val _tmpFinishedAtIso: String?
        if (_stmt.isNull(_columnIndexOfFinishedAtIso)) {
          _tmpFinishedAtIso = null
        } else {
          _tmpFinishedAtIso = _stmt.getText(_columnIndexOfFinishedAtIso)
        }
        val _tmpServerStatus: String?
        if (_stmt.isNull(_columnIndexOfServerStatus)) {
          _tmpServerStatus = null
        } else {
          _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
        }
        val _tmpVerdict: String?
        if (_stmt.isNull(_columnIndexOfVerdict)) {
          _tmpVerdict = null
        } else {
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
        }
        val _tmpSummaryJson: String?
        if (_stmt.isNull(_columnIndexOfSummaryJson)) {
          _tmpSummaryJson = null
        } else {
          _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
        }
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _result =
            ActivityEntity(_tmpId,_tmpServerId,_tmpWorld,_tmpStatus,_tmpStartedAt,_tmpFinishedAt,_tmpLastMovementAt,_tmpDistanceM,_tmpDurationS,_tmpSteps,_tmpStepsBase,_tmpPointCount,_tmpLastSeq,_tmpChunkIntervalS,_tmpMaxChunkPoints,_tmpFinishSignature,_tmpFinishedAtIso,_tmpServerStatus,_tmpVerdict,_tmpSummaryJson,_tmpLastError,_tmpUpdatedAt)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Finds the newest activity whose status is exactly 'recording', or null if there is none. For
   * example, two recording rows with startedAt 100 and 250 give the one with 250. A row with
   * status 'finishing' is never returned.
   */
  public override suspend fun activeRecording(): ActivityEntity? = performSuspending(__db, true,
      false) { _connection ->
    val _sql: String =
        "SELECT * FROM activities WHERE status = 'recording' ORDER BY startedAt DESC LIMIT 1"
    // No value is bound here, because the status is written into the SQL text. The stored status
    // must equal that literal, as written by upsert, update or setStatus.
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfWorld: Int = getColumnIndexOrThrow(_stmt, "world")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
      val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
      val _columnIndexOfLastMovementAt: Int = getColumnIndexOrThrow(_stmt, "lastMovementAt")
      val _columnIndexOfDistanceM: Int = getColumnIndexOrThrow(_stmt, "distanceM")
      val _columnIndexOfDurationS: Int = getColumnIndexOrThrow(_stmt, "durationS")
      val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
      val _columnIndexOfStepsBase: Int = getColumnIndexOrThrow(_stmt, "stepsBase")
      val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
      val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "lastSeq")
      val _columnIndexOfChunkIntervalS: Int = getColumnIndexOrThrow(_stmt, "chunkIntervalS")
      val _columnIndexOfMaxChunkPoints: Int = getColumnIndexOrThrow(_stmt, "maxChunkPoints")
      val _columnIndexOfFinishSignature: Int = getColumnIndexOrThrow(_stmt, "finishSignature")
      val _columnIndexOfFinishedAtIso: Int = getColumnIndexOrThrow(_stmt, "finishedAtIso")
      val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
      val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
      val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: ActivityEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpServerId: String?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
        }
        val _tmpWorld: String
        _tmpWorld = _stmt.getText(_columnIndexOfWorld)
        val _tmpStatus: String
        // Because of the WHERE clause, the status read here always equals 'recording'.
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpStartedAt: Long
        _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
        val _tmpFinishedAt: Long?
        if (_stmt.isNull(_columnIndexOfFinishedAt)) {
          _tmpFinishedAt = null
        } else {
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
        }
        val _tmpLastMovementAt: Long
        _tmpLastMovementAt = _stmt.getLong(_columnIndexOfLastMovementAt)
        val _tmpDistanceM: Double
        _tmpDistanceM = _stmt.getDouble(_columnIndexOfDistanceM)
        val _tmpDurationS: Long
        _tmpDurationS = _stmt.getLong(_columnIndexOfDurationS)
        val _tmpSteps: Int
        _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
        val _tmpStepsBase: Int
        _tmpStepsBase = _stmt.getLong(_columnIndexOfStepsBase).toInt()
        val _tmpPointCount: Int
        _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
        val _tmpLastSeq: Int
        _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq).toInt()
        val _tmpChunkIntervalS: Int
        _tmpChunkIntervalS = _stmt.getLong(_columnIndexOfChunkIntervalS).toInt()
        val _tmpMaxChunkPoints: Int
        _tmpMaxChunkPoints = _stmt.getLong(_columnIndexOfMaxChunkPoints).toInt()
        val _tmpFinishSignature: String?
        if (_stmt.isNull(_columnIndexOfFinishSignature)) {
          _tmpFinishSignature = null
        } else {
          _tmpFinishSignature = _stmt.getText(_columnIndexOfFinishSignature)
        }
        val _tmpFinishedAtIso: String?
        if (_stmt.isNull(_columnIndexOfFinishedAtIso)) {
          _tmpFinishedAtIso = null
        } else {
          _tmpFinishedAtIso = _stmt.getText(_columnIndexOfFinishedAtIso)
        }
        val _tmpServerStatus: String?
        if (_stmt.isNull(_columnIndexOfServerStatus)) {
          _tmpServerStatus = null
        } else {
          _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
        }
        val _tmpVerdict: String?
        if (_stmt.isNull(_columnIndexOfVerdict)) {
          _tmpVerdict = null
        } else {
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
        }
        val _tmpSummaryJson: String?
        if (_stmt.isNull(_columnIndexOfSummaryJson)) {
          _tmpSummaryJson = null
        } else {
          _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
        }
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _result =
            ActivityEntity(_tmpId,_tmpServerId,_tmpWorld,_tmpStatus,_tmpStartedAt,_tmpFinishedAt,_tmpLastMovementAt,_tmpDistanceM,_tmpDurationS,_tmpSteps,_tmpStepsBase,_tmpPointCount,_tmpLastSeq,_tmpChunkIntervalS,_tmpMaxChunkPoints,_tmpFinishSignature,_tmpFinishedAtIso,_tmpServerStatus,_tmpVerdict,_tmpSummaryJson,_tmpLastError,_tmpUpdatedAt)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Flow form of activeRecording, using the same SQL. It emits the newest recording row, then runs
   * again after writes to activities. It switches to another recording row, or to null, once that
   * row's status is no longer 'recording'.
   */
  public override fun observeActiveRecording(): Flow<ActivityEntity?> {
    val _sql: String =
        "SELECT * FROM activities WHERE status = 'recording' ORDER BY startedAt DESC LIMIT 1"
    // Only activities is listed, which is the table that setStatus, update, upsert and delete all
    // write, so each of them can start a new run.
    return createFlow(__db, false, arrayOf("activities")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfWorld: Int = getColumnIndexOrThrow(_stmt, "world")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLastMovementAt: Int = getColumnIndexOrThrow(_stmt, "lastMovementAt")
        val _columnIndexOfDistanceM: Int = getColumnIndexOrThrow(_stmt, "distanceM")
        val _columnIndexOfDurationS: Int = getColumnIndexOrThrow(_stmt, "durationS")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStepsBase: Int = getColumnIndexOrThrow(_stmt, "stepsBase")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
        val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "lastSeq")
        val _columnIndexOfChunkIntervalS: Int = getColumnIndexOrThrow(_stmt, "chunkIntervalS")
        val _columnIndexOfMaxChunkPoints: Int = getColumnIndexOrThrow(_stmt, "maxChunkPoints")
        val _columnIndexOfFinishSignature: Int = getColumnIndexOrThrow(_stmt, "finishSignature")
        val _columnIndexOfFinishedAtIso: Int = getColumnIndexOrThrow(_stmt, "finishedAtIso")
        val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
        val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
        val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ActivityEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpWorld: String
          _tmpWorld = _stmt.getText(_columnIndexOfWorld)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpLastMovementAt: Long
          _tmpLastMovementAt = _stmt.getLong(_columnIndexOfLastMovementAt)
          val _tmpDistanceM: Double
          _tmpDistanceM = _stmt.getDouble(_columnIndexOfDistanceM)
          val _tmpDurationS: Long
          _tmpDurationS = _stmt.getLong(_columnIndexOfDurationS)
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpStepsBase: Int
          _tmpStepsBase = _stmt.getLong(_columnIndexOfStepsBase).toInt()
          val _tmpPointCount: Int
          _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          val _tmpLastSeq: Int
          _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq).toInt()
          val _tmpChunkIntervalS: Int
          _tmpChunkIntervalS = _stmt.getLong(_columnIndexOfChunkIntervalS).toInt()
          val _tmpMaxChunkPoints: Int
          _tmpMaxChunkPoints = _stmt.getLong(_columnIndexOfMaxChunkPoints).toInt()
          val _tmpFinishSignature: String?
          if (_stmt.isNull(_columnIndexOfFinishSignature)) {
            _tmpFinishSignature = null
          } else {
            _tmpFinishSignature = _stmt.getText(_columnIndexOfFinishSignature)
          }
          val _tmpFinishedAtIso: String?
          if (_stmt.isNull(_columnIndexOfFinishedAtIso)) {
            _tmpFinishedAtIso = null
          } else {
            _tmpFinishedAtIso = _stmt.getText(_columnIndexOfFinishedAtIso)
          }
          val _tmpServerStatus: String?
          if (_stmt.isNull(_columnIndexOfServerStatus)) {
            _tmpServerStatus = null
          } else {
            _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
          }
          val _tmpVerdict: String?
          if (_stmt.isNull(_columnIndexOfVerdict)) {
            _tmpVerdict = null
          } else {
            _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          }
          val _tmpSummaryJson: String?
          if (_stmt.isNull(_columnIndexOfSummaryJson)) {
            _tmpSummaryJson = null
          } else {
            _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              ActivityEntity(_tmpId,_tmpServerId,_tmpWorld,_tmpStatus,_tmpStartedAt,_tmpFinishedAt,_tmpLastMovementAt,_tmpDistanceM,_tmpDurationS,_tmpSteps,_tmpStepsBase,_tmpPointCount,_tmpLastSeq,_tmpChunkIntervalS,_tmpMaxChunkPoints,_tmpFinishSignature,_tmpFinishedAtIso,_tmpServerStatus,_tmpVerdict,_tmpSummaryJson,_tmpLastError,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      }
    }
  }

  /**
   * Returns every activity whose status is 'finishing' or 'recording', newest startedAt first.
   * Rows with any other status value are left out.
   */
  public override suspend fun unfinished(): List<ActivityEntity> = performSuspending(__db, true,
      false) { _connection ->
    val _sql: String =
        "SELECT * FROM activities WHERE status IN ('finishing', 'recording') ORDER BY startedAt DESC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfWorld: Int = getColumnIndexOrThrow(_stmt, "world")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
      val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
      val _columnIndexOfLastMovementAt: Int = getColumnIndexOrThrow(_stmt, "lastMovementAt")
      val _columnIndexOfDistanceM: Int = getColumnIndexOrThrow(_stmt, "distanceM")
      val _columnIndexOfDurationS: Int = getColumnIndexOrThrow(_stmt, "durationS")
      val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
      val _columnIndexOfStepsBase: Int = getColumnIndexOrThrow(_stmt, "stepsBase")
      val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
      val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "lastSeq")
      val _columnIndexOfChunkIntervalS: Int = getColumnIndexOrThrow(_stmt, "chunkIntervalS")
      val _columnIndexOfMaxChunkPoints: Int = getColumnIndexOrThrow(_stmt, "maxChunkPoints")
      val _columnIndexOfFinishSignature: Int = getColumnIndexOrThrow(_stmt, "finishSignature")
      val _columnIndexOfFinishedAtIso: Int = getColumnIndexOrThrow(_stmt, "finishedAtIso")
      val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
      val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
      val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      // The list starts empty, so a query that matches nothing returns an empty list rather than
      // null.
      val _result: MutableList<ActivityEntity> = mutableListOf()
      // Steps until step returns false, adding one entity per row, so the list keeps the order of
      // the ORDER BY.
      while (_stmt.step()) {
        val _item: ActivityEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpServerId: String?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
        }
        val _tmpWorld: String
        _tmpWorld = _stmt.getText(_columnIndexOfWorld)
        val _tmpStatus: String
        // status is kept on each item, so callers can tell 'finishing' rows from 'recording' rows
        // in the mixed list.
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpStartedAt: Long
        _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
        val _tmpFinishedAt: Long?
        if (_stmt.isNull(_columnIndexOfFinishedAt)) {
          _tmpFinishedAt = null
        } else {
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
        }
        val _tmpLastMovementAt: Long
        _tmpLastMovementAt = _stmt.getLong(_columnIndexOfLastMovementAt)
        val _tmpDistanceM: Double
        _tmpDistanceM = _stmt.getDouble(_columnIndexOfDistanceM)
        val _tmpDurationS: Long
        _tmpDurationS = _stmt.getLong(_columnIndexOfDurationS)
        val _tmpSteps: Int
        _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
        val _tmpStepsBase: Int
        _tmpStepsBase = _stmt.getLong(_columnIndexOfStepsBase).toInt()
        val _tmpPointCount: Int
        _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
        val _tmpLastSeq: Int
        _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq).toInt()
        val _tmpChunkIntervalS: Int
        _tmpChunkIntervalS = _stmt.getLong(_columnIndexOfChunkIntervalS).toInt()
        val _tmpMaxChunkPoints: Int
        _tmpMaxChunkPoints = _stmt.getLong(_columnIndexOfMaxChunkPoints).toInt()
        val _tmpFinishSignature: String?
        if (_stmt.isNull(_columnIndexOfFinishSignature)) {
          _tmpFinishSignature = null
        } else {
          _tmpFinishSignature = _stmt.getText(_columnIndexOfFinishSignature)
        }
        val _tmpFinishedAtIso: String?
        if (_stmt.isNull(_columnIndexOfFinishedAtIso)) {
          _tmpFinishedAtIso = null
        } else {
          _tmpFinishedAtIso = _stmt.getText(_columnIndexOfFinishedAtIso)
        }
        val _tmpServerStatus: String?
        if (_stmt.isNull(_columnIndexOfServerStatus)) {
          _tmpServerStatus = null
        } else {
          _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
        }
        val _tmpVerdict: String?
        if (_stmt.isNull(_columnIndexOfVerdict)) {
          _tmpVerdict = null
        } else {
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
        }
        val _tmpSummaryJson: String?
        if (_stmt.isNull(_columnIndexOfSummaryJson)) {
          _tmpSummaryJson = null
        } else {
          _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
        }
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item =
            ActivityEntity(_tmpId,_tmpServerId,_tmpWorld,_tmpStatus,_tmpStartedAt,_tmpFinishedAt,_tmpLastMovementAt,_tmpDistanceM,_tmpDurationS,_tmpSteps,_tmpStepsBase,_tmpPointCount,_tmpLastSeq,_tmpChunkIntervalS,_tmpMaxChunkPoints,_tmpFinishSignature,_tmpFinishedAtIso,_tmpServerStatus,_tmpVerdict,_tmpSummaryJson,_tmpLastError,_tmpUpdatedAt)
        // Each row is fully mapped before it is added. A failing column read throws out of the
        // method, and no partial list is returned.
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns a flow of up to limit activities whose status is not 'cancelled', newest startedAt
   * first, run again after writes to activities. For example, limit 20 with 30 such rows emits the
   * 20 latest, and limit 0 emits an empty list.
   */
  public override fun observeHistory(limit: Int): Flow<List<ActivityEntity>> {
    val _sql: String =
        "SELECT * FROM activities WHERE status != 'cancelled' ORDER BY startedAt DESC LIMIT ?"
    // limit is captured by the lambda and reused on every run. Getting a different size needs a
    // new call and a new flow.
    return createFlow(__db, false, arrayOf("activities")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // limit is bound as an integer to LIMIT ?. SQLite treats a negative limit as no upper
        // bound, so -1 would emit every row that is not cancelled.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfWorld: Int = getColumnIndexOrThrow(_stmt, "world")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLastMovementAt: Int = getColumnIndexOrThrow(_stmt, "lastMovementAt")
        val _columnIndexOfDistanceM: Int = getColumnIndexOrThrow(_stmt, "distanceM")
        val _columnIndexOfDurationS: Int = getColumnIndexOrThrow(_stmt, "durationS")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStepsBase: Int = getColumnIndexOrThrow(_stmt, "stepsBase")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
        val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "lastSeq")
        val _columnIndexOfChunkIntervalS: Int = getColumnIndexOrThrow(_stmt, "chunkIntervalS")
        val _columnIndexOfMaxChunkPoints: Int = getColumnIndexOrThrow(_stmt, "maxChunkPoints")
        val _columnIndexOfFinishSignature: Int = getColumnIndexOrThrow(_stmt, "finishSignature")
        val _columnIndexOfFinishedAtIso: Int = getColumnIndexOrThrow(_stmt, "finishedAtIso")
        val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
        val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
        val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ActivityEntity> = mutableListOf()
        // Rows arrive in startedAt DESC order until step returns false, which happens once the
        // limit is reached or the rows run out.
        while (_stmt.step()) {
          val _item: ActivityEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpWorld: String
          _tmpWorld = _stmt.getText(_columnIndexOfWorld)
          val _tmpStatus: String
          // Every status other than 'cancelled' passes the filter, including 'recording' and
          // 'finishing'. In-progress activities therefore appear here next to finished ones.
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpLastMovementAt: Long
          _tmpLastMovementAt = _stmt.getLong(_columnIndexOfLastMovementAt)
          val _tmpDistanceM: Double
          _tmpDistanceM = _stmt.getDouble(_columnIndexOfDistanceM)
          val _tmpDurationS: Long
          _tmpDurationS = _stmt.getLong(_columnIndexOfDurationS)
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpStepsBase: Int
          _tmpStepsBase = _stmt.getLong(_columnIndexOfStepsBase).toInt()
          val _tmpPointCount: Int
          _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          val _tmpLastSeq: Int
          _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq).toInt()
          val _tmpChunkIntervalS: Int
          _tmpChunkIntervalS = _stmt.getLong(_columnIndexOfChunkIntervalS).toInt()
          val _tmpMaxChunkPoints: Int
          _tmpMaxChunkPoints = _stmt.getLong(_columnIndexOfMaxChunkPoints).toInt()
          val _tmpFinishSignature: String?
          if (_stmt.isNull(_columnIndexOfFinishSignature)) {
            _tmpFinishSignature = null
          } else {
            _tmpFinishSignature = _stmt.getText(_columnIndexOfFinishSignature)
          }
          val _tmpFinishedAtIso: String?
          if (_stmt.isNull(_columnIndexOfFinishedAtIso)) {
            _tmpFinishedAtIso = null
          } else {
            _tmpFinishedAtIso = _stmt.getText(_columnIndexOfFinishedAtIso)
          }
          val _tmpServerStatus: String?
          if (_stmt.isNull(_columnIndexOfServerStatus)) {
            _tmpServerStatus = null
          } else {
            _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
          }
          val _tmpVerdict: String?
          if (_stmt.isNull(_columnIndexOfVerdict)) {
            _tmpVerdict = null
          } else {
            _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          }
          val _tmpSummaryJson: String?
          if (_stmt.isNull(_columnIndexOfSummaryJson)) {
            _tmpSummaryJson = null
          } else {
            _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              ActivityEntity(_tmpId,_tmpServerId,_tmpWorld,_tmpStatus,_tmpStartedAt,_tmpFinishedAt,_tmpLastMovementAt,_tmpDistanceM,_tmpDurationS,_tmpSteps,_tmpStepsBase,_tmpPointCount,_tmpLastSeq,_tmpChunkIntervalS,_tmpMaxChunkPoints,_tmpFinishSignature,_tmpFinishedAtIso,_tmpServerStatus,_tmpVerdict,_tmpSummaryJson,_tmpLastError,_tmpUpdatedAt)
          // Every emission is a complete new list, built from scratch on each run rather than
          // patched row by row.
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Deletes the row with this id on a writable connection inside a transaction. An id that matches
   * nothing changes nothing and raises no error. Once a row is removed, an observe flow for that
   * id emits null and the list flows leave it out.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM activities WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // step executes the DELETE, which has no result row to read.
      _stmt.step()
    }
  }

  /**
   * Changes only status and updatedAt for one id and leaves every other column as stored. The
   * status strings tested by the read methods are 'recording', 'finishing' and 'cancelled', so
   * only an exact match of these makes a row show up in, or drop out of, those queries.
   */
  public override suspend fun setStatus(
    id: String,
    status: String,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE activities SET status = ?, updatedAt = ? WHERE id = ?"
    // Placeholders are filled in the order they appear in the SQL: status first, then now, then id
    // in the WHERE clause. Binding them in any other order would put values in the wrong columns.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      // step executes the UPDATE. An id with no row updates nothing and returns without error.
      _stmt.step()
    }
  }

  /**
   * Companion that reports the type converter classes this DAO relies on.
   */
  public companion object {
    /**
     * The list is empty because every column is bound and read directly as text, integer or real,
     * with no converter between entity fields and SQL values.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
