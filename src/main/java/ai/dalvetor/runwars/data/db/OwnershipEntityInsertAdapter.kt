package ai.dalvetor.runwars.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated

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
