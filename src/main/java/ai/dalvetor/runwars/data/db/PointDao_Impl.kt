/*
 * Implements PointDao by preparing SQLite statements directly on connections handed out by
 * performSuspending, or by createFlow for the observable query. Each method binds its arguments by
 * 1-based index, resolves result columns by name, steps through the rows and builds PointEntity
 * values positionally. Every method closes its statement in a finally block. Writes pass read-only
 * false with a transaction, and reads pass read-only true without one. A single
 * EntityInsertAdapter is built in init and reused for every insert.
 */
package ai.dalvetor.runwars.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The constructor parameter __db is shadowed by the field of the same name, and init copies it
 * across before building the insert adapter.
 */
@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LOCAL_VARIABLE_NAME", "REDUNDANT_NULLABLE", "REDUNDANT_UNIT_RETURN_TYPE", "ABSTRACT_SUPER_CALL", "DEPRECATION_ERROR")
public class PointDao_Impl(
  __db: RoomDatabase,
) : PointDao {
  /**
   * Passed to every performSuspending and createFlow call, so all statements run against this
   * database's connections.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT SQL and the binding logic for PointEntity, created once instead of on each
   * insert.
   */
  private val __insertAdapterOfPointEntity: EntityInsertAdapter<PointEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPointEntity = object : EntityInsertAdapter<PointEntity>() {
      // nullif(?, 0) stores a rowId of 0 as NULL, so an entity built with 0 leaves its key to the
      // database, while any other value such as 42 is inserted as given. With OR ABORT, a clash on
      // a unique column makes the insert fail.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `points` (`rowId`,`activityId`,`tsMs`,`lat`,`lon`,`accuracyM`,`altitudeM`,`speedMps`,`bearing`,`mock`,`stepsCum`,`seq`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Binding positions 1 to 12 must follow the column list in createQuery. Swapping two lines
      // would silently store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: PointEntity) {
        statement.bindLong(1, entity.rowId)
        statement.bindText(2, entity.activityId)
        statement.bindLong(3, entity.tsMs)
        statement.bindDouble(4, entity.lat)
        statement.bindDouble(5, entity.lon)
        statement.bindDouble(6, entity.accuracyM)
        statement.bindDouble(7, entity.altitudeM)
        statement.bindDouble(8, entity.speedMps)
        statement.bindDouble(9, entity.bearing)
        // Booleans are stored as 1 or 0, and the read paths treat any nonzero value as true.
        val _tmp: Int = if (entity.mock) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.stepsCum.toLong())
        // A null seq is bound as SQL NULL, which is exactly what the "seq IS NULL" filter in
        // pending and pendingCount selects.
        val _tmpSeq: Int? = entity.seq
        if (_tmpSeq == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpSeq.toLong())
        }
      }
    }
  }

  /**
   * The write runs in a transaction with read-only false. insertAndReturnId yields the id of the
   * inserted row, and a conflict raised by OR ABORT propagates to the caller as an exception.
   */
  public override suspend fun insert(point: PointEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfPointEntity.insertAndReturnId(_connection, point)
    _result
  }

  /**
   * Runs read-only outside a transaction and returns every point of the activity in ascending tsMs
   * order. The list is empty when the activity has no rows.
   */
  public override suspend fun all(activityId: String): List<PointEntity> {
    val _sql: String = "SELECT * FROM points WHERE activityId = ? ORDER BY tsMs ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, activityId)
        // Columns are looked up by name in the SELECT * result, so the table's physical column
        // order does not matter. A missing column throws before any row is read.
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfActivityId: Int = getColumnIndexOrThrow(_stmt, "activityId")
        val _columnIndexOfTsMs: Int = getColumnIndexOrThrow(_stmt, "tsMs")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
        val _columnIndexOfAltitudeM: Int = getColumnIndexOrThrow(_stmt, "altitudeM")
        val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfMock: Int = getColumnIndexOrThrow(_stmt, "mock")
        val _columnIndexOfStepsCum: Int = getColumnIndexOrThrow(_stmt, "stepsCum")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _result: MutableList<PointEntity> = mutableListOf()
        // Each true from step() yields one row. The loop ends when the cursor is exhausted, so
        // zero matches leave _result empty.
        while (_stmt.step()) {
          val _item: PointEntity
          val _tmpRowId: Long
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
          val _tmpActivityId: String
          _tmpActivityId = _stmt.getText(_columnIndexOfActivityId)
          val _tmpTsMs: Long
          _tmpTsMs = _stmt.getLong(_columnIndexOfTsMs)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracyM: Double
          _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
          val _tmpAltitudeM: Double
          _tmpAltitudeM = _stmt.getDouble(_columnIndexOfAltitudeM)
          val _tmpSpeedMps: Double
          _tmpSpeedMps = _stmt.getDouble(_columnIndexOfSpeedMps)
          val _tmpBearing: Double
          _tmpBearing = _stmt.getDouble(_columnIndexOfBearing)
          val _tmpMock: Boolean
          val _tmp: Int
          // The integer flag is read as a Long, narrowed to Int, then turned into a Boolean by
          // comparing with zero.
          _tmp = _stmt.getLong(_columnIndexOfMock).toInt()
          _tmpMock = _tmp != 0
          val _tmpStepsCum: Int
          _tmpStepsCum = _stmt.getLong(_columnIndexOfStepsCum).toInt()
          val _tmpSeq: Int?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          }
          // The arguments are positional, so their order must match the parameter order of
          // PointEntity's constructor.
          _item = PointEntity(_tmpRowId,_tmpActivityId,_tmpTsMs,_tmpLat,_tmpLon,_tmpAccuracyM,_tmpAltitudeM,_tmpSpeedMps,_tmpBearing,_tmpMock,_tmpStepsCum,_tmpSeq)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when binding, a column lookup or row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * The query block runs when the Flow is collected and again each time the points table is
   * invalidated. Any write to points, including rows of other activities, triggers a fresh list.
   */
  public override fun observeAll(activityId: String): Flow<List<PointEntity>> {
    val _sql: String = "SELECT * FROM points WHERE activityId = ? ORDER BY tsMs ASC"
    // The array of table names is what ties invalidation to this Flow. A query reading more tables
    // would need them listed here to refresh on their changes.
    return createFlow(__db, false, arrayOf("points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, activityId)
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfActivityId: Int = getColumnIndexOrThrow(_stmt, "activityId")
        val _columnIndexOfTsMs: Int = getColumnIndexOrThrow(_stmt, "tsMs")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
        val _columnIndexOfAltitudeM: Int = getColumnIndexOrThrow(_stmt, "altitudeM")
        val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfMock: Int = getColumnIndexOrThrow(_stmt, "mock")
        val _columnIndexOfStepsCum: Int = getColumnIndexOrThrow(_stmt, "stepsCum")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        // A new list is built on each run, so each emission is independent of earlier ones.
        val _result: MutableList<PointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PointEntity
          val _tmpRowId: Long
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
          val _tmpActivityId: String
          _tmpActivityId = _stmt.getText(_columnIndexOfActivityId)
          val _tmpTsMs: Long
          _tmpTsMs = _stmt.getLong(_columnIndexOfTsMs)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracyM: Double
          _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
          val _tmpAltitudeM: Double
          _tmpAltitudeM = _stmt.getDouble(_columnIndexOfAltitudeM)
          val _tmpSpeedMps: Double
          _tmpSpeedMps = _stmt.getDouble(_columnIndexOfSpeedMps)
          val _tmpBearing: Double
          _tmpBearing = _stmt.getDouble(_columnIndexOfBearing)
          val _tmpMock: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMock).toInt()
          _tmpMock = _tmp != 0
          val _tmpStepsCum: Int
          _tmpStepsCum = _stmt.getLong(_columnIndexOfStepsCum).toInt()
          val _tmpSeq: Int?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          }
          _item = PointEntity(_tmpRowId,_tmpActivityId,_tmpTsMs,_tmpLat,_tmpLon,_tmpAccuracyM,_tmpAltitudeM,_tmpSpeedMps,_tmpBearing,_tmpMock,_tmpStepsCum,_tmpSeq)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the oldest unsequenced points, capped at limit. For example, with 120 points whose seq
   * is null and a limit of 50, the 50 earliest by tsMs come back. In SQLite a limit of 0 yields an
   * empty list and a negative limit removes the cap.
   */
  public override suspend fun pending(
    activityId: String,
    limit: Int,
  ): List<PointEntity> {
    val _sql: String =
        "SELECT * FROM points WHERE activityId = ? AND seq IS NULL ORDER BY tsMs ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, activityId)
        // The limit fills the second placeholder because the LIMIT ? comes after activityId in the
        // SQL text.
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfActivityId: Int = getColumnIndexOrThrow(_stmt, "activityId")
        val _columnIndexOfTsMs: Int = getColumnIndexOrThrow(_stmt, "tsMs")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
        val _columnIndexOfAltitudeM: Int = getColumnIndexOrThrow(_stmt, "altitudeM")
        val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfMock: Int = getColumnIndexOrThrow(_stmt, "mock")
        val _columnIndexOfStepsCum: Int = getColumnIndexOrThrow(_stmt, "stepsCum")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _result: MutableList<PointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PointEntity
          val _tmpRowId: Long
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
          val _tmpActivityId: String
          _tmpActivityId = _stmt.getText(_columnIndexOfActivityId)
          val _tmpTsMs: Long
          _tmpTsMs = _stmt.getLong(_columnIndexOfTsMs)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracyM: Double
          _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
          val _tmpAltitudeM: Double
          _tmpAltitudeM = _stmt.getDouble(_columnIndexOfAltitudeM)
          val _tmpSpeedMps: Double
          _tmpSpeedMps = _stmt.getDouble(_columnIndexOfSpeedMps)
          val _tmpBearing: Double
          _tmpBearing = _stmt.getDouble(_columnIndexOfBearing)
          val _tmpMock: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMock).toInt()
          _tmpMock = _tmp != 0
          val _tmpStepsCum: Int
          _tmpStepsCum = _stmt.getLong(_columnIndexOfStepsCum).toInt()
          val _tmpSeq: Int?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          }
          _item = PointEntity(_tmpRowId,_tmpActivityId,_tmpTsMs,_tmpLat,_tmpLon,_tmpAccuracyM,_tmpAltitudeM,_tmpSpeedMps,_tmpBearing,_tmpMock,_tmpStepsCum,_tmpSeq)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows of the activity whose seq is NULL, that is, points not yet stamped by
   * assignSeq.
   */
  public override suspend fun pendingCount(activityId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM points WHERE activityId = ? AND seq IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, activityId)
        val _result: Int
        // COUNT(*) always produces one row, even for 0 matches, so the else branch that returns 0
        // is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // Index 0 is used because the single unnamed aggregate column has no name to look up.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same shape as pendingCount but without the seq filter, so it counts sequenced and unsequenced
   * points alike.
   */
  public override suspend fun count(activityId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM points WHERE activityId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, activityId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches at most one row, the one with the highest tsMs. The result is null when the activity
   * has no points.
   */
  public override suspend fun last(activityId: String): PointEntity? {
    val _sql: String = "SELECT * FROM points WHERE activityId = ? ORDER BY tsMs DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, activityId)
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfActivityId: Int = getColumnIndexOrThrow(_stmt, "activityId")
        val _columnIndexOfTsMs: Int = getColumnIndexOrThrow(_stmt, "tsMs")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
        val _columnIndexOfAltitudeM: Int = getColumnIndexOrThrow(_stmt, "altitudeM")
        val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfMock: Int = getColumnIndexOrThrow(_stmt, "mock")
        val _columnIndexOfStepsCum: Int = getColumnIndexOrThrow(_stmt, "stepsCum")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _result: PointEntity?
        if (_stmt.step()) {
          val _tmpRowId: Long
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
          val _tmpActivityId: String
          _tmpActivityId = _stmt.getText(_columnIndexOfActivityId)
          val _tmpTsMs: Long
          _tmpTsMs = _stmt.getLong(_columnIndexOfTsMs)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracyM: Double
          _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
          val _tmpAltitudeM: Double
          _tmpAltitudeM = _stmt.getDouble(_columnIndexOfAltitudeM)
          val _tmpSpeedMps: Double
          _tmpSpeedMps = _stmt.getDouble(_columnIndexOfSpeedMps)
          val _tmpBearing: Double
          _tmpBearing = _stmt.getDouble(_columnIndexOfBearing)
          val _tmpMock: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMock).toInt()
          _tmpMock = _tmp != 0
          val _tmpStepsCum: Int
          _tmpStepsCum = _stmt.getLong(_columnIndexOfStepsCum).toInt()
          val _tmpSeq: Int?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          }
          _result = PointEntity(_tmpRowId,_tmpActivityId,_tmpTsMs,_tmpLat,_tmpLon,_tmpAccuracyM,_tmpAltitudeM,_tmpSpeedMps,_tmpBearing,_tmpMock,_tmpStepsCum,_tmpSeq)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is assembled per call because the IN list needs one placeholder per id. For example,
   * rowIds [7, 8, 9] produce "UPDATE points SET seq = ? WHERE rowId IN (?,?,?)".
   */
  public override suspend fun assignSeq(rowIds: List<Long>, seq: Int) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE points SET seq = ? WHERE rowId IN (")
    val _inputSize: Int = rowIds.size
    // appendPlaceholders writes _inputSize comma-separated "?" marks between the parentheses added
    // around it.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The update runs in a transaction with read-only false, so every listed row gets the seq
    // together.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The seq value must take index 1 because the SET placeholder precedes the IN list. The
        // ids then fill indices 2 through rowIds.size + 1 in list order.
        _stmt.bindLong(_argIndex, seq.toLong())
        _argIndex = 2
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // One step() executes the UPDATE, and its Boolean result is discarded because the
        // statement returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all rows of the activity inside a write transaction, and nothing is returned to the
   * caller.
   */
  public override suspend fun deleteForActivity(activityId: String) {
    val _sql: String = "DELETE FROM points WHERE activityId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, activityId)
        // A single step() executes the DELETE, and matching no rows is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that this DAO needs no type converters, since every column maps to a primitive, a
   * String or a nullable Int.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
