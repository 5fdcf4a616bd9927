package ai.dalvetor.runwars.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated("androidx.room.RoomProcessor")
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class InboxDao_Impl(
  __db: RoomDatabase,
) : InboxDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfInboxEntity: EntityInsertAdapter<InboxEntity>

  private val __insertAdapterOfInboxEntity_1: EntityInsertAdapter<InboxEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfInboxEntity = object : EntityInsertAdapter<InboxEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `inbox` (`id`,`kind`,`title`,`body`,`deeplink`,`payloadJson`,`createdAt`,`readAt`,`local`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: InboxEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTitle)
        }
        val _tmpBody: String? = entity.body
        if (_tmpBody == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpBody)
        }
        val _tmpDeeplink: String? = entity.deeplink
        if (_tmpDeeplink == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDeeplink)
        }
        val _tmpPayloadJson: String? = entity.payloadJson
        if (_tmpPayloadJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPayloadJson)
        }
        statement.bindLong(7, entity.createdAt)
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpReadAt)
        }
        val _tmp: Int = if (entity.local) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
    this.__insertAdapterOfInboxEntity_1 = object : EntityInsertAdapter<InboxEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `inbox` (`id`,`kind`,`title`,`body`,`deeplink`,`payloadJson`,`createdAt`,`readAt`,`local`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: InboxEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTitle)
        }
        val _tmpBody: String? = entity.body
        if (_tmpBody == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpBody)
        }
        val _tmpDeeplink: String? = entity.deeplink
        if (_tmpDeeplink == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDeeplink)
        }
        val _tmpPayloadJson: String? = entity.payloadJson
        if (_tmpPayloadJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPayloadJson)
        }
        statement.bindLong(7, entity.createdAt)
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpReadAt)
        }
        val _tmp: Int = if (entity.local) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
  }

  public override suspend fun upsertAll(items: List<InboxEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInboxEntity.insert(_connection, items)
  }

  public override suspend fun insertIgnore(item: InboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInboxEntity_1.insert(_connection, item)
  }

  public override fun observeAll(): Flow<List<InboxEntity>> {
    val _sql: String = "SELECT * FROM inbox ORDER BY createdAt DESC LIMIT 200"
    return createFlow(__db, false, arrayOf("inbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfDeeplink: Int = getColumnIndexOrThrow(_stmt, "deeplink")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfLocal: Int = getColumnIndexOrThrow(_stmt, "local")
        val _result: MutableList<InboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpDeeplink: String?
          if (_stmt.isNull(_columnIndexOfDeeplink)) {
            _tmpDeeplink = null
          } else {
            _tmpDeeplink = _stmt.getText(_columnIndexOfDeeplink)
          }
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLocal).toInt()
          _tmpLocal = _tmp != 0
          _item = InboxEntity(_tmpId,_tmpKind,_tmpTitle,_tmpBody,_tmpDeeplink,_tmpPayloadJson,_tmpCreatedAt,_tmpReadAt,_tmpLocal)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUnread(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM inbox WHERE readAt IS NULL"
    return createFlow(__db, false, arrayOf("inbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  public override suspend fun markRead(id: String, now: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE inbox SET readAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun markAllRead(now: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE inbox SET readAt = ? WHERE readAt IS NULL"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _stmt.step()
    }
  }

  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM inbox"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
