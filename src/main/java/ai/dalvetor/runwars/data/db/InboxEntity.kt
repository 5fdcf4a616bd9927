package ai.dalvetor.runwars.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Запись во входящих (таблица `inbox`). `readAt == null` — запись ещё
 * не прочитана.
 */
@Entity(tableName = "inbox")
data class InboxEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val title: String?,
    val body: String?,
    val deeplink: String?,
    val payloadJson: String?,
    val createdAt: Long,
    val readAt: Long? = null,
    val local: Boolean = false,
)
