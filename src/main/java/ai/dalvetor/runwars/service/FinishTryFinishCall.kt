package ai.dalvetor.runwars.service

/** Try an inline finish; true ⇒ done, false (also on failure) ⇒ defer to worker. */
class FinishTryFinishCall(
    private val service: RecordingService,
    private val id: String,
) {
    /**
     * A thrown exception and a false return both mean the worker finishes later.
     */
    suspend operator fun invoke(): Boolean =
        runCatching { service.repo.tryFinish(id) }.getOrDefault(false)
}
