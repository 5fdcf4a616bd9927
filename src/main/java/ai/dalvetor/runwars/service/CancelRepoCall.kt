package ai.dalvetor.runwars.service

/** Abort recording: cancels the activity in the repository, capturing any failure. */
class CancelRepoCall(
    private val service: RecordingService,
    private val id: String,
) {
    /**
     * Any exception from cancel becomes a failed Result instead of propagating.
     */
    suspend operator fun invoke(): Result<Unit> = runCatching { service.repo.cancel(id) }
}
