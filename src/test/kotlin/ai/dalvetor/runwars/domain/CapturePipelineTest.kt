/*
 * Runs synthetic walks through the capture pipeline. walk turns legs of metres and bearings into
 * fixes, and rectangle closes four legs back at the start. CapturePreview and LoopDetector are
 * then run on the track. The tests check that a closed square gives one valid loop whose cells are
 * kept apart from the trail's, that an open run reports the gap still to close, and that the
 * validity rules reject loops in a fixed order. No Android runtime is involved, only an H3Core
 * instance.
 */
package ai.dalvetor.runwars.domain

import ai.dalvetor.runwars.domain.capture.CapturePreview
import ai.dalvetor.runwars.domain.capture.UberH3Index
import ai.dalvetor.runwars.domain.geo.Geo
import ai.dalvetor.runwars.domain.loop.LoopDetector
import ai.dalvetor.runwars.domain.model.GameRules
import ai.dalvetor.runwars.domain.model.TrackPoint
import ai.dalvetor.runwars.domain.model.World
import com.uber.h3core.H3Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Runs in Moscow, near Gorky Park, through the capture pipeline as the app builds it. */
class CapturePipelineTest {

    // newInstance: a copy of the native library of its own, so that this plain JVM test and the Robolectric
    // tests (whose sandbox loads the app's newSystemInstance library) can both run in one JVM.
    private val h3 = UberH3Index(H3Core.newInstance())

    /** A walk along the given legs (metres, bearing), a fix every 15 m and 5 s. */
    private fun walk(vararg legs: Pair<Double, Double>, lat: Double = 55.7300, lon: Double = 37.6000): List<TrackPoint> {
        // A fixed start time keeps runs repeatable; fixes 15 m and 5 s apart mean a steady 3 m/s.
        var t = 1_700_000_000_000L
        var here = TrackPoint(t, lat, lon, 5.0)
        val out = mutableListOf(here)
        for ((length, bearing) in legs) {
            // Whole 15 m steps only, rounding down: a 405 m leg gives 27 steps, exactly 405 m.
            // Leftover metres are dropped, so legs are multiples of 15 to keep the shapes exact.
            repeat((length / 15.0).toInt()) {
                val next = Geo.offset(here.lat, here.lon, 15.0, bearing)
                t += 5_000
                here = TrackPoint(t, next.lat, next.lon, 5.0)
                out += here
            }
        }
        return out
    }

    /**
     * East, north, west and south legs of equal length end at the starting fix.
     */
    private fun rectangle(width: Double, height: Double) =
        walk(width to 90.0, height to 0.0, width to 270.0, height to 180.0)

    @Test
    fun closedLoopGivesLoopAndTrailCells() {
        // A 405 m square is 27 steps a side, 108 steps and 109 fixes in all.
        val result = CapturePreview(h3).compute(rectangle(405.0, 405.0), World.FOOT)

        assertTrue(result.loops.closed)
        assertEquals(1, result.loops.validLoops.size)
        // The area may be off by 10 %, so 164,025 m² ± 16,402.5 m².
        assertEquals(405.0 * 405.0, result.loops.validLoops[0].areaM2, 405.0 * 405.0 * 0.1)
        assertTrue(result.trailCells.isNotEmpty())
        // Res-10 cells are ~15,000 m²: the inside of a 164,000 m² loop holds several, none on the trail.
        assertTrue(result.loopCells.size >= 4)
        assertTrue(result.loopCells.none { it in result.trailCells })
        // cellCount is the sum of the two sets, which holds only because no cell is in both.
        assertEquals(result.trailCells.size + result.loopCells.size, result.cellCount)
        assertTrue(result.allCells.all { h3.isValidCell(it) })
    }

    @Test
    fun openRunGivesTrailCellsAndTheGapLeftToClose() {
        // Three sides of the square end 405 m north of the start, which is the gap expected below;
        // the distance is 3 × 405 = 1215 m.
        val result = CapturePreview(h3).compute(walk(405.0 to 90.0, 405.0 to 0.0, 405.0 to 270.0), World.FOOT)

        assertFalse(result.loops.closed)
        assertTrue(result.loops.validLoops.isEmpty())
        assertTrue(result.loopCells.isEmpty())
        assertTrue(result.trailCells.isNotEmpty())
        assertEquals(405.0, result.loops.closeGapM!!, 20.0)
        assertEquals(1215.0, result.cleaned.distanceM, 60.0)
    }

    @Test
    fun validityRulesRejectLoopsInTheirOrder() {
        fun verdict(width: Double, height: Double, rules: GameRules = GameRules()) =
            LoopDetector(rules).detect(listOf(rectangle(width, height)), World.FOOT)

        // A gap just past loopGapM leaves the run open; within it, the run closes.
        val open = LoopDetector().detect(listOf(walk(405.0 to 90.0, 405.0 to 0.0, 405.0 to 270.0, 345.0 to 180.0)), World.FOOT)
        assertFalse(open.closed)
        assertTrue(open.loops.isEmpty())
        assertTrue(verdict(405.0, 405.0).closed)

        // Larger than the world's limit: too large, before any other rule.
        val large = verdict(405.0, 405.0, GameRules(maxLoopAreaM2Foot = 100_000.0)).loops.single()
        assertEquals(LoopDetector.REASON_TOO_LARGE, large.rejectReason)
        assertFalse(large.valid)
        assertTrue(verdict(405.0, 405.0, GameRules(maxLoopAreaM2Foot = 200_000.0)).loops.single().valid)
        assertTrue(verdict(405.0, 405.0).loops.single().valid)
        assertEquals(1, verdict(405.0, 405.0, GameRules(maxLoopAreaM2Bike = 1.0)).validLoops.size)

        // Narrower than twice the erosion: a needle.
        val needle = verdict(210.0, 15.0).loops.single()
        assertEquals(LoopDetector.REASON_NEEDLE, needle.rejectReason)

        // Survives erosion but perimeter / sqrt(area) is past maxThinRatio: too thin.
        val thin = verdict(1800.0, 45.0).loops.single()
        assertEquals(LoopDetector.REASON_TOO_THIN, thin.rejectReason)
        assertNull(verdict(1800.0, 45.0, GameRules(maxThinRatio = 13.5)).loops.single().rejectReason)
    }
}
