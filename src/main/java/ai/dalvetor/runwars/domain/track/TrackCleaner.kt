package ai.dalvetor.runwars.domain.track

import ai.dalvetor.runwars.domain.geo.DouglasPeucker
import ai.dalvetor.runwars.domain.geo.Geo
import ai.dalvetor.runwars.domain.geo.GeoPoint
import ai.dalvetor.runwars.domain.geo.LocalProjection
import ai.dalvetor.runwars.domain.model.GameRules
import ai.dalvetor.runwars.domain.model.TrackPoint
import ai.dalvetor.runwars.domain.model.World
import kotlin.math.max
import kotlin.math.min

/**
 * Чистит сырой GPS-трек.
 *
 * Шаги:
 *  1. Сортировка по времени, отбрасывание точек с точностью хуже порога
 *     и дубликатов (повтор координат/времени).
 *  2. Отбрасывание «телепортов» — точка, в которую с предыдущей
 *     невозможно добраться за время полёта (скорость > jumpSpeedMps).
 *  3. Медианное сглаживание (гашение единичных выбросов).
 *  4. Нарезка на сегменты по паузам (STILL_RADIUS_M / pauseSeconds).
 *  5. Упрощение каждого сегмента (Douglas-Peucker).
 */
class TrackCleaner(private val rules: GameRules = GameRules()) {

    data class Result(
        /** Сегменты трека: расстояние между сегментами не учитывается. */
        val segments: List<List<TrackPoint>>,
        val droppedAccuracy: Int,
        val droppedDuplicates: Int,
        val droppedJumps: Int,
        /** Итоговая длина пробега, м. */
        val distanceM: Double,
    ) {
        val points: List<TrackPoint> get() = segments.flatten()
        val isEmpty: Boolean get() = segments.all { it.isEmpty() }
    }

    fun clean(raw: List<TrackPoint>, world: World): Result {
        if (raw.isEmpty()) {
            return Result(emptyList(), 0, 0, 0, 0.0)
        }

        // 1+2. Сортировка, фильтр точности и «телепортов».
        val sorted = raw.sortedBy { it.tsMs }
        var droppedAccuracy = 0
        var droppedDuplicates = 0
        var droppedJumps = 0

        val filtered = ArrayList<TrackPoint>(sorted.size)
        for (point in sorted) {
            // A negative accuracy counts as invalid and is dropped together with poor accuracy.
            if (point.accuracyM > rules.maxAccuracyM || point.accuracyM < 0.0) {
                droppedAccuracy++
                continue
            }
            val prev = filtered.lastOrNull()
            if (prev == null) {
                filtered.add(point)
                continue
            }
            // Points are compared with the last kept point, not the previous raw one, so a dropped
            // jump never becomes the reference. After sorting, an equal timestamp is the only way
            // dt can be zero, so every point past this check has dt > 0.
            if (point.tsMs == prev.tsMs || (point.lat == prev.lat && point.lon == prev.lon)) {
                droppedDuplicates++
                continue
            }
            val dt = (point.tsMs - prev.tsMs) / 1000.0
            val d = Geo.distanceM(prev.lat, prev.lon, point.lat, point.lon)
            if (dt > 0.0 && d / dt > world.jumpSpeedMps) {
                // Физически недостижимый скачок.
                droppedJumps++
                continue
            }
            filtered.add(point)
        }
        if (filtered.isEmpty()) {
            return Result(emptyList(), droppedAccuracy, droppedDuplicates, droppedJumps, 0.0)
        }

        // 3. Медианное сглаживание.
        val smoothed = medianFilter(filtered, window = 5)

        // 4. Нарезка на сегменты по паузам.
        val segmentsRaw = splitOnPauses(smoothed)

        // 5. Упрощение каждого сегмента + расчёт длины.
        val segments = segmentsRaw.map { simplify(it) }.filter { it.isNotEmpty() }
        // Gaps between segments are not counted.
        val distance = segments.sumOf { seg ->
            seg.zipWithNext { a, b -> Geo.distanceM(a.lat, a.lon, b.lat, b.lon) }.sum()
        }

        return Result(segments, droppedAccuracy, droppedDuplicates, droppedJumps, distance)
    }

    private fun medianFilter(points: List<TrackPoint>, window: Int): List<TrackPoint> {
        // Tracks shorter than the window are returned unsmoothed.
        if (points.size < window) return points
        val half = window / 2
        return points.mapIndexed { i, p ->
            val from = max(0, i - half)
            val to = min(points.size - 1, i + half)
            // Latitude and longitude medians are taken separately, so the result may match no raw
            // point. Time and other fields stay from p. At the edges the window is clipped: for i
            // = 0 it covers indices 0..2, and the median is index 1.
            val lats = (from..to).map { points[it].lat }.sorted()
            val lons = (from..to).map { points[it].lon }.sorted()
            p.copy(lat = lats[lats.size / 2], lon = lons[lons.size / 2])
        }
    }

    private fun splitOnPauses(points: List<TrackPoint>): List<List<TrackPoint>> {
        val segments = mutableListOf<MutableList<TrackPoint>>()
        var current = mutableListOf<TrackPoint>()
        // Non-empty here, because filtered is non-empty and smoothing keeps the size.
        var anchor = points.first()
        var anchorTs = anchor.tsMs

        for (p in points) {
            val moved = Geo.distanceM(anchor.lat, anchor.lon, p.lat, p.lon)
            if (moved >= STILL_RADIUS_M) {
                val stillSec = (p.tsMs - anchorTs) / 1000.0
                // A pause is timed from the last point that moved at least STILL_RADIUS_M. With an
                // anchor at 0 s, a point 12 m away at 90 s and pauseSeconds = 60, that point
                // starts a new segment.
                if (stillSec > rules.pauseSeconds && current.isNotEmpty()) {
                    // Пауза была и закончилась — рвём сегмент.
                    segments.add(current)
                    current = mutableListOf()
                }
                anchor = p
                anchorTs = p.tsMs
                current.add(p)
            } else if (current.isEmpty()) {
                current.add(p)
            }
            // Иначе — стоим на месте, точку не добавляем (шум GPS).
        }
        if (current.isNotEmpty()) segments.add(current)
        return segments
    }

    private fun simplify(segment: List<TrackPoint>): List<TrackPoint> {
        if (segment.size < 3) return segment
        val proj = LocalProjection.centered(segment.map { GeoPoint(it.lat, it.lon) })
        val xy = segment.map { proj.toXY(it.lat, it.lon) }
        val keep = DouglasPeucker.simplifyIndices(xy, rules.simplifyToleranceM)
        return keep.map { segment[it] }
    }

    companion object {
        /** Дрейф GPS на месте (м) — точки внутри этого радиуса не считаем движением. */
        const val STILL_RADIUS_M = 10.0
    }
}
