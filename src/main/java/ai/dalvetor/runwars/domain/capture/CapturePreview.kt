package ai.dalvetor.runwars.domain.capture

import ai.dalvetor.runwars.domain.geo.Geo
import ai.dalvetor.runwars.domain.loop.LoopDetection
import ai.dalvetor.runwars.domain.loop.LoopDetector
import ai.dalvetor.runwars.domain.loop.LoopResult
import ai.dalvetor.runwars.domain.model.GameRules
import ai.dalvetor.runwars.domain.model.TrackPoint
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.domain.track.TrackCleaner
import kotlin.math.max

/**
 * Превью захвата без сети: чистка трека → детект петель + H3-ячейки следа (коридор).
 *
 * Периметры петель заполняются через [H3Index.polygonToCells]; детект петель делегируется
 * [LoopDetector].
 */
class CapturePreview(
    private val h3: H3Index,
    private val rules: GameRules = GameRules(),
    private val cleaner: TrackCleaner = TrackCleaner(rules),
    private val loopDetector: LoopDetector = LoopDetector(rules),
) {
    companion object {
        /** Шаг сэмплирования вдоль сегмента, м. */
        const val SAMPLE_M = 5.0
    }

    /**
     * @param raw сырые точки текущей сессии.
     * @param world границы мира.
     */
    fun compute(raw: List<TrackPoint>, world: World): CapturePreviewResult {
        val cleaned = cleaner.clean(raw, world)
        val loops = loopDetector.detect(cleaned.segments, world)
        val trail = trailCells(cleaned.segments)
        // Ячейки валидных петель за вычетом ячеек следа.
        val loop = loopCells(loops.validLoops) - trail
        return CapturePreviewResult(trail, loop, loops, cleaned)
    }

    /**
     * Лента H3-ячеек вдоль чистых сегментов + ячейки их левого/правого коридора
     * (на расстоянии `trailBufferM`). Ячейки с накопленной длиной меньше
     * `trailMinLengthM` выкидываются — кроме внутренних ячеек осевой ленты.
     */
    fun trailCells(segments: List<List<TrackPoint>>): Set<String> {
        val res = rules.h3Res
        val lengthPerCell = HashMap<String, Double>()
        val interiorStripCells = HashSet<String>()
        for (seg in segments) {
            if (seg.isEmpty()) continue
            val strip = ArrayList<String>()
            var a = seg.first()
            strip.add(h3.latLngToCell(a.lat, a.lon, res))
            for (b in seg.drop(1)) {
                val len = Geo.distanceM(a.lat, a.lon, b.lat, b.lon)
                // Точки без смещения пропускаются, опорная точка остаётся прежней.
                if (len <= 0.0) continue
                val bearing = Geo.bearingDeg(a.lat, a.lon, b.lat, b.lon)
                // At least one sample per segment: 23 m gives 4 steps of 5.75 m, while 3 m gives 1
                // step of 3 m.
                val steps = max(1, (len / SAMPLE_M).toInt())
                val stepLen = len / steps
                for (s in 1..steps) {
                    val t = s.toDouble() / steps
                    // Interpolation is linear in degrees; the sample at t = 1 lands exactly on b.
                    val lat = a.lat + (b.lat - a.lat) * t
                    val lon = a.lon + (b.lon - a.lon) * t
                    val cell = h3.latLngToCell(lat, lon, res)
                    // Вес ячейки — метры сэмпла; длина по ячейке = сумма весов.
                    lengthPerCell.merge(cell, stepLen) { x, y -> x + y }
                    // Only consecutive repeats collapse, so a cell revisited later is added to the
                    // strip again.
                    if (strip.last() != cell) strip.add(cell)
                    val left = Geo.offset(lat, lon, rules.trailBufferM, bearing - 90.0)
                    val right = Geo.offset(lat, lon, rules.trailBufferM, bearing + 90.0)
                    val lcell = h3.latLngToCell(left.lat, left.lon, res)
                    val rcell = h3.latLngToCell(right.lat, right.lon, res)
                    // Side cells get the same weight as the centre sample, but are skipped when
                    // the offset stays in the centre cell, so nothing is counted twice.
                    if (lcell != cell) lengthPerCell.merge(lcell, stepLen) { x, y -> x + y }
                    if (rcell != cell) lengthPerCell.merge(rcell, stepLen) { x, y -> x + y }
                }
                a = b
            }
            // Внутренние ячейки ленты (без первой и последней) сохраняются независимо от длины.
            for (i in 1 until strip.size - 1) {
                interiorStripCells.add(strip[i])
            }
        }
        // Only cells that received sample length are candidates; interior strip cells always have
        // some, because they come from samples.
        return lengthPerCell
            .filterKeys { it in interiorStripCells || (lengthPerCell[it] ?: 0.0) >= rules.trailMinLengthM }
            .keys
    }

    fun loopCells(loops: List<LoopResult>): Set<String> {
        val out = HashSet<String>()
        for (loop in loops) {
            // Invalid loops are skipped even if the caller passes unfiltered results.
            if (!loop.valid) continue
            out.addAll(h3.polygonToCells(loop.ring, loop.holes, rules.h3Res))
        }
        return out
    }
}
