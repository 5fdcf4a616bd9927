/*
 * Finds closed loops in a GPS track. detect drops segments with fewer than two points, merges
 * neighbours through joinSegments, projects every point into one local planar frame and builds a
 * line string per merged segment. Their union splits the lines where they cross, the Polygonizer
 * builds faces from that graph, and evaluate measures each face and gives it a verdict. The result
 * lists loops largest first, along with the start-to-end gap and the closed flag.
 */
package ai.dalvetor.runwars.domain.loop

import ai.dalvetor.runwars.domain.geo.Geo
import ai.dalvetor.runwars.domain.geo.GeoPoint
import ai.dalvetor.runwars.domain.geo.LocalProjection
import ai.dalvetor.runwars.domain.model.GameRules
import ai.dalvetor.runwars.domain.model.TrackPoint
import ai.dalvetor.runwars.domain.model.World

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.operation.polygonize.Polygonizer

import kotlin.math.sqrt

/**
 * Поиск замкнутых петель в GPS-треке.
 *
 * Сегменты трека склеиваются, если зазор между ними ≤ [GameRules.segmentGapM], режутся
 * на простые отрезки по самопересечениям JTS, полигонизатор собирает из них петлевые
 * полигоны, потом античит-фильтр отсеивает слишком большие, игольчатые и тонкие.
 */
class LoopDetector(
    private val rules: GameRules = GameRules(),
) {

    private val factory = GeometryFactory(PrecisionModel(PrecisionModel.FLOATING))

    fun detect(segments: List<List<TrackPoint>>, world: World): LoopDetection {
        val usable = segments.filter { it.size >= 2 }
        val joined = joinSegments(usable)
        // Reached only when no segment had two or more points, so no gap can be measured.
        if (joined.isEmpty()) return LoopDetection(emptyList(), null, false)

        val flat = joined.flatten()
        val proj = LocalProjection.centered(flat.map { GeoPoint(it.lat, it.lon) })

        val start = joined.first().first()
        val end = joined.last().last()
        val closeGapM = Geo.distanceM(start.lat, start.lon, end.lat, end.lon)
        // Both conditions must hold: start and end within loopGapM, and at least four points
        // across all segments.
        val closed = closeGapM <= rules.loopGapM && flat.size >= 4

        // When closed, the last line gets the start point appended so the ring shuts. Consecutive
        // identical coordinates are then removed, and any line left with fewer than two points is
        // skipped.
        val lines = joined.mapIndexedNotNull { i, segment ->
            val coords = segment.map { proj.toXY(it.lat, it.lon).let { c -> Coordinate(c.x, c.y) } }
                .let { if (closed && i == joined.lastIndex) it + proj.toXY(start.lat, start.lon).let { c -> Coordinate(c.x, c.y) } else it }
                .let { pts -> pts.filterIndexed { idx, c -> idx == 0 || !c.equals2D(pts[idx - 1]) } } // JTS не любит дубли
            if (coords.size < 2) null else factory.createLineString(coords.toTypedArray())
        }
        if (lines.isEmpty()) return LoopDetection(emptyList(), closeGapM, false)

        val graph: Geometry = try {
            // Разрезает треки по самопересечениям и сливает разрезанное в один граф.
            factory.createMultiLineString(lines.toTypedArray())
                .union()
        } catch (e: Exception) {
            // Робастность JTS на странных координатах.
            // Плохой трек не должен ронять весь пайплайн.
            return LoopDetection(emptyList(), closeGapM, closed)
        }

        val polygonizer = Polygonizer()
        polygonizer.add(graph)
        @Suppress("UNCHECKED_CAST")
        val polygons = polygonizer.polygons as Collection<Polygon>

        val maxArea = rules.maxLoopAreaM2(world)
        // Each face is checked against the area limit for this world.
        val loops = polygons
            .map { it.evaluate(proj, maxArea) }
            .sortedByDescending { it.areaM2 }

        return LoopDetection(loops, closeGapM, closed)
    }

    /**
     * Склеивает соседние сегменты, если зазор между концом одного и началом следующего
     * ≤ [GameRules.segmentGapM].
     */
    private fun joinSegments(segments: List<List<TrackPoint>>): List<List<TrackPoint>> {
        // Holds mutable copies so that later segments can be appended to the current tail.
        val result = mutableListOf<MutableList<TrackPoint>>()
        for (segment in segments) {
            val tail = result.lastOrNull()
            if (tail != null) {
                val end = tail.last()
                val head = segment.first()
                val gap = Geo.distanceM(end.lat, end.lon, head.lat, head.lon)
                // With segmentGapM of 20, a 15 m gap appends the segment to the tail and a 25 m
                // gap starts a new one. Because the tail's last point moves forward, a chain of
                // close segments collapses into one.
                if (gap <= rules.segmentGapM) {
                    tail += segment
                    continue
                }
            }
            result += segment.toMutableList()
        }
        return result
    }

    private fun Polygon.evaluate(proj: LocalProjection, maxAreaM2: Double): LoopResult {
        // Area and length are taken in the projected frame, and the length includes any hole
        // rings.
        val areaM2 = area
        val perimeterM = length

        fun Coordinate.toGeo(): GeoPoint = proj.toGeo(x, y)

        // The first matching case wins, so a face that is both too large and thin is reported as
        // too large.
        val reason = when {
            areaM2 > maxAreaM2 -> REASON_TOO_LARGE
            // Эрозия убивает линию/точку: не осталось ничего, необходимого для полигона.
            buffer(-rules.loopErodeM).isEmpty -> REASON_NEEDLE
            // The zero-area guard prevents division by zero. A 100×100 square gives 400/100 = 4,
            // while a 10×1000 strip gives 2020/100 = 20.2.
            areaM2 <= 0.0 || perimeterM / sqrt(areaM2) > rules.maxThinRatio -> REASON_TOO_THIN
            else -> null
        }

        return LoopResult(
            ring = exteriorRing.coordinates.map { it.toGeo() },
            holes = (0 until numInteriorRing).map { i ->
                getInteriorRingN(i).coordinates.map { it.toGeo() }
            },
            areaM2 = areaM2,
            perimeterM = perimeterM,
            valid = reason == null,
            rejectReason = reason,
        )
    }

    companion object {
        const val REASON_GAP = "loop_gap_too_large"
        const val REASON_TOO_LARGE = "loop_too_large"
        const val REASON_NEEDLE = "loop_needle"
        const val REASON_TOO_THIN = "loop_too_thin"
    }
}
