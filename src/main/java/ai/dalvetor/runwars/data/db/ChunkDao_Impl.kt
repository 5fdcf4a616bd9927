/*
 * Implements ChunkDao over Room. Each method prepares one SQL statement on a connection from
 * performSuspending, binds arguments by 1-based position, steps it and closes it in finally. Reads
 * run read-only, and writes run as a writer inside a transaction. A chunk row is keyed by
 * activityId plus seq: markSent and markFailed move a row out of 'pending', and resetFrom puts a
 * tail of rows back. bindChunk and readChunk hold the shared column mapping for writes and reads,
 * and observePendingCount re-runs its count whenever the chunks table changes.
 */
package ai.dalvetor.runwars.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChunkDao_Impl(
  __db: RoomDatabase,
) : ChunkDao {
  private val __db: RoomDatabase

  /**
   * Tries the INSERT first and, when it hits the (activityId, seq) key, runs the UPDATE for that
   * row instead.
   */
  private val __upsertAdapterOfChunkEntity: EntityUpsertAdapter<ChunkEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfChunkEntity = EntityUpsertAdapter<ChunkEntity>(object : EntityInsertAdapter<ChunkEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `chunks` (`activityId`,`seq`,`body`,`status`,`attempts`,`createdAt`,`sentAt`,`lastError`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChunkEntity) {
        bindChunk(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<ChunkEntity>() {
      // Rewrites all eight columns of the row matched by its primary key.
      protected override fun createQuery(): String =
          "UPDATE `chunks` SET `activityId` = ?,`seq` = ?,`body` = ?,`status` = ?,`attempts` = ?,`createdAt` = ?,`sentAt` = ?,`lastError` = ? WHERE `activityId` = ? AND `seq` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChunkEntity) {
        bindChunk(statement, entity)
        // bindChunk fills slots 1 to 8, and slots 9 and 10 are the WHERE key; because they equal
        // the set values, the key itself never changes.
        statement.bindText(9, entity.activityId)
        statement.bindLong(10, entity.seq.toLong())
      }
    })
  }

  /**
   * Slot numbers follow the column order of both queries, so adding a column means shifting the
   * WHERE slots in the update adapter.
   */
  private fun bindChunk(statement: SQLiteStatement, entity: ChunkEntity) {
    statement.bindText(1, entity.activityId)
    statement.bindLong(2, entity.seq.toLong())
    statement.bindText(3, entity.body)
    statement.bindText(4, entity.status)
    statement.bindLong(5, entity.attempts.toLong())
    statement.bindLong(6, entity.createdAt)
    // sentAt and lastError are the only nullable columns and are bound as SQL NULL when absent.
    val _tmpSentAt: Long? = entity.sentAt
    if (_tmpSentAt == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpSentAt)
    }
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpLastError)
    }
  }

  /**
   * Runs in a write transaction, so the insert-then-update pair is applied as one step.
   */
  public override suspend fun upsert(chunk: ChunkEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfChunkEntity.upsert(_connection, chunk)
  }

  public override suspend fun pending(activityId: String): List<ChunkEntity> {
    // ORDER BY seq gives upload order; for example, with 0 to 2 already sent, it returns seq 3, 4,
    // 5. The result is an empty list when nothing is pending.
    val _sql: String = "SELECT * FROM chunks WHERE activityId = ? AND status = 'pending' ORDER BY seq"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, activityId)
        val _result: MutableList<ChunkEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readChunk(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun bySeq(activityId: String, seq: Int): ChunkEntity? {
    val _sql: String = "SELECT * FROM chunks WHERE activityId = ? AND seq = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, activityId)
        _stmt.bindLong(2, seq.toLong())
        val _result: ChunkEntity?
        if (_stmt.step()) {
          _result = readChunk(_stmt)
        } else {
          // No row for that key yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun resetFrom(activityId: String, fromSeq: Int) {
    // Resets every chunk of the activity at or after fromSeq, sent or failed alike. For example,
    // fromSeq 4 over chunks 0 to 6 puts 4, 5 and 6 back to pending. sentAt and attempts are left
    // as they are.
    val _sql: String = """UPDATE chunks SET status = 'pending', lastError = NULL
              WHERE activityId = ? AND seq >= ?"""
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, activityId)
        _stmt.bindLong(2, fromSeq.toLong())
        // A single step executes the update, which yields no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markSent(activityId: String, seq: Int, now: Long) {
    // Records the send time and leaves lastError unchanged; an unknown key updates nothing.
    val _sql: String = """UPDATE chunks SET status = 'sent', sentAt = ?
              WHERE activityId = ? AND seq = ?"""
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, now)
        _stmt.bindText(2, activityId)
        _stmt.bindLong(3, seq.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markFailed(activityId: String, seq: Int, error: String) {
    // Stores the error text and leaves attempts and sentAt unchanged.
    val _sql: String = """UPDATE chunks SET status = 'failed', lastError = ?
              WHERE activityId = ? AND seq = ?"""
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, error)
        _stmt.bindText(2, activityId)
        _stmt.bindLong(3, seq.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingCount(): Int {
    // Counts pending chunks across all activities, not per activity.
    val _sql: String = "SELECT COUNT(*) FROM chunks WHERE status = 'pending'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT always returns one row, so the 0 branch is only a fallback.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activitiesWithPending(): List<String> {
    // Each activity id appears once, in no guaranteed order.
    val _sql: String = "SELECT DISTINCT activityId FROM chunks WHERE status = 'pending'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM chunks WHERE status = 'pending'"
    // The flow re-queries on every write to chunks, so it can emit the same count more than once.
    return createFlow(__db, false, arrayOf("chunks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForActivity(activityId: String) {
    // Removes the activity's chunks in every status, not only sent ones.
    val _sql: String = "DELETE FROM chunks WHERE activityId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, activityId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up column indexes by name on every call, once per row inside pending(), and throws if a
   * column is missing.
   */
  private fun readChunk(_stmt: SQLiteStatement): ChunkEntity {
    val _columnIndexOfActivityId: Int = getColumnIndexOrThrow(_stmt, "activityId")
    val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
    val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _tmpSentAt: Long? = if (_stmt.isNull(_columnIndexOfSentAt)) null else _stmt.getLong(_columnIndexOfSentAt)
    val _tmpLastError: String? = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError)
    // seq and attempts are stored as SQLite integers, read as Long and narrowed to Int.
    return ChunkEntity(_stmt.getText(_columnIndexOfActivityId), _stmt.getLong(_columnIndexOfSeq).toInt(),
        _stmt.getText(_columnIndexOfBody), _stmt.getText(_columnIndexOfStatus),
        _stmt.getLong(_columnIndexOfAttempts).toInt(), _stmt.getLong(_columnIndexOfCreatedAt),
        _tmpSentAt, _tmpLastError)
  }

  public companion object {
    /**
     * No type converters are needed, because every column is a string or a number.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
