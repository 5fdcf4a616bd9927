package ai.dalvetor.runwars.service

/** Finish recording: looks up the id of the active activity, if any. */
class FinishActiveIdLookup(
    private val service: RecordingService,
) {
    /**
     * Null when the repository reports no active activity.
     */
    suspend operator fun invoke(): String? = service.repo.active()?.id
}
