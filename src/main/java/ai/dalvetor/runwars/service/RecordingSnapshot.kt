package ai.dalvetor.runwars.service

import ai.dalvetor.runwars.domain.geo.GeoPoint
import ai.dalvetor.runwars.domain.model.World

/**
 * Снимок состояния записи, доступный через [RecordingStateHolder.state].
 */
data class RecordingSnapshot(
    /** Идентификатор открытой сессии; null = не активна. */
    val activityId: String? = null,

    /** Выбранная тематика. */
    val world: World = World.FOOT,

    /** Запись идёт. */
    val running: Boolean = false,

    /** Идёт остановка + сохранение сессии. */
    val finishing: Boolean = false,

    /** Момент старта (epoch ms); 0 если не запущена. */
    val startedAt: Long = 0L,

    /** Накопленная дистанция текущего активити, м. */
    val distanceM: Double = 0.0,

    /** Длительность активити, сек. */
    val durationS: Long = 0L,

    /** Шаги за активити. */
    val steps: Int = 0,

    /** Превью-захват: ячейки-следы (off-loop). */
    val previewTrail: Set<String> = emptySet(),

    /** Превью-захват: ячейки-контур (петля). */
    val previewLoop: Set<String> = emptySet(),

    /** Зазор до замыкания петли, м. */
    val loopGapM: Double? = null,

    /** Замыканий петель за активити. */
    val loopsClosed: Int = 0,

    /** Фиксы для отрисовки маршрута. */
    val track: List<GeoPoint> = emptyList(),

    /** Время последнего принятого фикса (epoch ms). */
    val lastFixAt: Long = 0L,

    /** Точность последнего фикса (м); null если нет. */
    val accuracyM: Double? = null,

    /** Последняя позиция. */
    val lastLat: Double? = null,
    val lastLon: Double? = null,

    /** Обнаружена подмена местоположения (mock). */
    val mockDetected: Boolean = false,

    /** Чанки, ждущие выгрузки на сервер. */
    val pendingChunks: Int = 0,

    /** Сервер принял старт. */
    val serverStarted: Boolean = false,

    /** Сообщение об ошибке выгрузки, если есть. */
    val uploadError: String? = null,

    /** Доступен пошаговый датчик. */
    val stepSensor: Boolean = true,
) {
    /** Всего ячеек захвата (превью). */
    val cells: Int get() = previewTrail.size + previewLoop.size

    /** Грубое качество GPS-сигнала для индикатора UI. */
    fun gpsQuality(now: Long = System.currentTimeMillis()): GpsQuality {
        // Without an accuracy reading the indicator shows NONE, whatever the fix time.
        val acc = accuracyM ?: return GpsQuality.NONE
        // A missing fix (lastFixAt 0) or one older than 10 s counts as lost signal; e.g. now
        // 25_000, lastFixAt 14_000 gives 11_000 ms, so NONE.
        if (lastFixAt == 0L || now - lastFixAt > 10_000L) return GpsQuality.NONE
        return when {
            // Bounds are inclusive and checked in ascending order: 10.0 m is GOOD, 25.0 m is OK,
            // 25.1 m is POOR.
            acc <= 10.0 -> GpsQuality.GOOD
            acc <= 25.0 -> GpsQuality.OK
            else -> GpsQuality.POOR
        }
    }
}
