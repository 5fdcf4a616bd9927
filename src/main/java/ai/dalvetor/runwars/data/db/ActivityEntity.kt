package ai.dalvetor.runwars.data.db

import ai.dalvetor.runwars.domain.signing.ChunkSeq
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Одна пробежка, хранимая локально.
 */
@Entity(tableName = "activities")
data class ActivityEntity(
    @PrimaryKey val id: String,

    /** Идентификатор активности на сервере. */
    val serverId: String? = null,

    val world: String,

    /** Локальное состояние активности. */
    val status: String,

    /** Время запуска; от него по умолчанию отсчитывается lastMovementAt. */
    val startedAt: Long,

    val finishedAt: Long? = null,

    val lastMovementAt: Long = startedAt,

    val distanceM: Double = 0.0,

    val durationS: Long = 0L,

    val steps: Int = 0,

    /** Счётчик шагов на старте (-1, пока значение не получено). */
    val stepsBase: Int = -1,

    /** Число записанных точек. */
    val pointCount: Int = 0,

    /** Порядковый номер чанка. */
    val lastSeq: Int = ChunkSeq.NONE,

    /** Параметры нарезки чанков. */
    val chunkIntervalS: Int = 30,
    val maxChunkPoints: Int = 120,

    /** Подпись финиша. */
    val finishSignature: String? = null,

    val finishedAtIso: String? = null,

    /** Последний статус с сервера. */
    val serverStatus: String? = null,

    /** Вердикт сервера. */
    val verdict: String? = null,

    /** Сводка в JSON. */
    val summaryJson: String? = null,

    val lastError: String? = null,

    val updatedAt: Long = System.currentTimeMillis(),
)
