package ai.dalvetor.runwars.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OwnershipDao_Impl(
  __db: RoomDatabase,
) : OwnershipDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfOwnershipEntity: EntityInsertAdapter<OwnershipEntity>

  private val __insertAdapterOfOwnershipMetaEntity: EntityInsertAdapter<OwnershipMetaEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOwnershipEntity = OwnershipEntityInsertAdapter()
    this.__insertAdapterOfOwnershipMetaEntity = OwnershipMetaEntityInsertAdapter()
  }

  public override fun observeAll(world: String): Flow<List<OwnershipEntity>> {
    val _sql: String = "SELECT * FROM ownership WHERE world = ?"
    return createFlow(__db, false, arrayOf("ownership")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, world)
        readCells(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(world: String): List<OwnershipEntity> {
    val _sql: String = "SELECT * FROM ownership WHERE world = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, world)
        readCells(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeMineCount(world: String, userId: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM ownership WHERE world = ? AND ownerId = ?"
    return createFlow(__db, false, arrayOf("ownership")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, world)
        _stmt.bindText(2, userId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun meta(world: String): OwnershipMetaEntity? {
    val _sql: String = "SELECT * FROM ownership_meta WHERE world = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, world)
        val _columnIndexOfWorld: Int = getColumnIndexOrThrow(_stmt, "world")
        val _columnIndexOfAsOf: Int = getColumnIndexOrThrow(_stmt, "asOf")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: OwnershipMetaEntity?
        if (_stmt.step()) {
          _result = OwnershipMetaEntity(_stmt.getText(_columnIndexOfWorld), _stmt.getText(_columnIndexOfAsOf),
              _stmt.getLong(_columnIndexOfSyncedAt))
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertCells(cells: List<OwnershipEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOwnershipEntity.insert(_connection, cells)
  }

  public override suspend fun upsertMeta(meta: OwnershipMetaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOwnershipMetaEntity.insert(_connection, meta)
  }

  public override suspend fun clearWorld(world: String) {
    val _sql: String = "DELETE FROM ownership WHERE world = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, world)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteCells(world: String, h3s: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM ownership WHERE world = ? AND h3 IN (")
    appendPlaceholders(_stringBuilder, h3s.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, world)
        _argIndex = 2
        for (_item: String in h3s) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun applyDelta(
    world: String,
    full: Boolean,
    changed: List<OwnershipEntity>,
    removed: List<String>,
    asOf: String,
  ): Unit = performInTransactionSuspending(__db) {
    super@OwnershipDao_Impl.applyDelta(world, full, changed, removed, asOf)
  }

  private fun readCells(_stmt: SQLiteStatement): List<OwnershipEntity> {
    val _columnIndexOfWorld: Int = getColumnIndexOrThrow(_stmt, "world")
    val _columnIndexOfH3: Int = getColumnIndexOrThrow(_stmt, "h3")
    val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
    val _columnIndexOfOwnerDistrictId: Int = getColumnIndexOrThrow(_stmt, "ownerDistrictId")
    val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
    val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
    val _result: MutableList<OwnershipEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpOwnerDistrictId: String? = if (_stmt.isNull(_columnIndexOfOwnerDistrictId)) null else _stmt.getText(_columnIndexOfOwnerDistrictId)
      _result.add(OwnershipEntity(_stmt.getText(_columnIndexOfWorld), _stmt.getText(_columnIndexOfH3),
          _stmt.getText(_columnIndexOfOwnerId), _tmpOwnerDistrictId, _stmt.getLong(_columnIndexOfStrength).toInt(),
          _stmt.getLong(_columnIndexOfCapturedAt)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

@Generated("androidx.room.RoomProcessor")
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class OwnershipEntityInsertAdapter() : EntityInsertAdapter<OwnershipEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `ownership` (`world`,`h3`,`ownerId`,`ownerDistrictId`,`strength`,`capturedAt`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OwnershipEntity) {
    statement.bindText(1, entity.world)
    statement.bindText(2, entity.h3)
    statement.bindText(3, entity.ownerId)
    val _tmpOwnerDistrictId: String? = entity.ownerDistrictId
    if (_tmpOwnerDistrictId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpOwnerDistrictId)
    }
    statement.bindLong(5, entity.strength.toLong())
    statement.bindLong(6, entity.capturedAt)
  }
}

@Generated("androidx.room.RoomProcessor")
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class OwnershipMetaEntityInsertAdapter() : EntityInsertAdapter<OwnershipMetaEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `ownership_meta` (`world`,`asOf`,`syncedAt`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OwnershipMetaEntity) {
    statement.bindText(1, entity.world)
    statement.bindText(2, entity.asOf)
    statement.bindLong(3, entity.syncedAt)
  }
}
