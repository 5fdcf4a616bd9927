package ai.dalvetor.runwars.domain.loop

/**
 * What [LoopDetector.detect] found: every polygon with its verdict, the gap between the run's start
 * and end (null when nothing could be joined), and whether that gap closes the run.
 */
data class LoopDetection(
    val loops: List<LoopResult>,
    val closeGapM: Double?,
    val closed: Boolean,
) {
    val validLoops: List<LoopResult> get() = loops.filter { it.valid }
}
