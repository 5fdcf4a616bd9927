package ai.dalvetor.runwars.service

import ai.dalvetor.runwars.location.StepSource

/** Collects step updates for the active run. */
class RunEngineStepLoop(
    private val stepSource: StepSource,
    private val service: RecordingService,
) {
    suspend operator fun invoke() {
        // Suspends until the step flow ends or the calling coroutine is cancelled.
        stepSource.updates().collect(RunEngineStepCollector(service))
    }
}
