package ai.dalvetor.runwars.service

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each step count update to the service. */
class RunEngineStepCollector(
    private val service: RecordingService,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Passes the step count through unchanged, with no activity id attached.
        service.onSteps(value)
    }
}
