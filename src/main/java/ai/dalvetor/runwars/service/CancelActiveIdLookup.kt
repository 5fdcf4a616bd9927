package ai.dalvetor.runwars.service

/** Abort recording: looks up the id of the active activity, if any. */
class CancelActiveIdLookup(
    private val service: RecordingService,
) {
    /**
     * Null when the repository reports no active activity.
     */
    suspend operator fun invoke(): String? = service.repo.active()?.id
}
