package ai.dalvetor.runwars.domain.capture

import ai.dalvetor.runwars.domain.loop.LoopDetection
import ai.dalvetor.runwars.domain.track.TrackCleaner

/**
 * Результат превью захвата:
 * - [trailCells] — H3-ячейки следа (лента + коридор);
 * - [loopCells] — ячейки валидных петель без ячеек следа;
 * - [loops] — детали детекции петель;
 * - [cleaned] — результат чистки трека.
 */
data class CapturePreviewResult(
    val trailCells: Set<String>,
    val loopCells: Set<String>,
    val loops: LoopDetection,
    val cleaned: TrackCleaner.Result,
) {
    /** Все ячейки: след ∪ петли. */
    val allCells: Set<String> get() = trailCells + loopCells
    /**
     * Getter, so the union is rebuilt on every access; with disjoint sets from compute it equals
     * the sum of both sizes.
     */
    val cellCount: Int get() = allCells.size
}
