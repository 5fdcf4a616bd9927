package ai.dalvetor.runwars.service

import ai.dalvetor.runwars.location.LocationSource

/** Collects location updates (every 1000 ms) for the active run. */
class RunEngineLocationLoop(
    private val locationSource: LocationSource,
    private val service: RecordingService,
    private val id: String,
) {
    suspend operator fun invoke() {
        // Requests updates every 1000 ms and suspends until the flow ends or is cancelled.
        locationSource.updates(1000L).collect(RunEngineLocationCollector(service, id))
    }
}
