package ai.dalvetor.runwars.service

import ai.dalvetor.runwars.data.db.ActivityEntity

/** Makes sure the activity with the given id is started in the repository. */
class RunEngineEnsureStarted(
    private val service: RecordingService,
    private val id: String,
) {
    /**
     * Returns the repository's entity for this id once it is started.
     */
    suspend operator fun invoke(): ActivityEntity = service.repo.ensureStarted(id)
}
