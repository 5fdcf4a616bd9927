package ai.dalvetor.runwars.service

import ai.dalvetor.runwars.domain.capture.CapturePreview

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 1Hz tick loop: for count-up + UI, plus every 5s — notification update,
 * session stats write, preview-geometry dispatch and pending-chunk count;
 * chunk flush is dispatched by time or point-count trigger.
 * Heavy work (flush + preview) runs off the hot path; the tick loop does not
 * wait for them.
 */
class RecordingTickLoop(
    private val service: RecordingService,
    private val id: String,
    private val preview: CapturePreview,
) {
    suspend fun run(scope: CoroutineScope) {
        var tickCount = 0L
        while (scope.isActive) {
            delay(1000)
            tickCount++
            val now = System.currentTimeMillis()
            // Taken from the wall clock rather than tickCount, so delay drift doesn't pile up:
            // 90,500 ms since start gives 90.
            service.holder.update { it.copy(elapsedSec = (now - service.startedAt) / 1000) }
            if (tickCount % 5 == 0L) {
                service.updateNotification()
                service.persistStats(id)
                val points = ArrayList(service.points) // snapshot — preview computes off it on Default
                scope.launch(Dispatchers.Default) { service.computePreview(preview, points) }
                scope.launch(Dispatchers.IO) {
                    // A failed count read shows 0 instead of ending the tick loop.
                    val pending = runCatching { service.repo.pendingChunks() }.getOrElse { 0 }
                    service.holder.update { it.copy(pendingChunks = pending) }
                }
            }
            val since = now - service.lastChunkFlushAt
            val newPoints = service.points.size - service.pointsAtLastFlush
            // Flushes after chunkIntervalS seconds or maxChunkPoints new points, whichever comes
            // first.
            if (since >= service.chunkIntervalS * 1000L ||
                newPoints >= service.maxChunkPoints
            ) {
                // Markers move before the flush launches, so later ticks don't start another flush
                // for the same points.
                service.lastChunkFlushAt = now
                service.pointsAtLastFlush = service.points.size
                scope.launch(Dispatchers.IO) { service.flushChunks(id) }
            }
            // A lastMovementAt of 0 never triggers auto-finish; 1,800,000 ms is 30 minutes.
            if (service.lastMovementAt > 0 && now - service.lastMovementAt > 1800000L) {
                Log.i("RecordingService", "auto-finish: no movement for 30 min")
                service.finish(drop = true)
                return
            }
        }
    }
}
