package ai.dalvetor.runwars.service

import ai.dalvetor.runwars.work.ChunkUploadWorker
import kotlinx.coroutines.withTimeoutOrNull

/** Finalize the recording; falls back to the upload worker if the inline finish fails or times out. */
class FinishWork(
    private val service: RecordingService,
    private val id: String,
) {
    suspend operator fun invoke() {
        // A failed prepare step is ignored, so the finish attempt always runs.
        runCatching { service.repo.prepareFinish(id) }
        // Returns null after 25 seconds, which counts the same as not flushed.
        val flushed = withTimeoutOrNull(25_000) { FinishTryFinishCall(service, id).invoke() }
        if (flushed != true) {
            ChunkUploadWorker.enqueue(service.applicationContext, true)
        }
    }
}
