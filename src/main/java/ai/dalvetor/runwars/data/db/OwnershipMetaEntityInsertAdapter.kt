package ai.dalvetor.runwars.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated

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
