package ai.dalvetor.runwars.service

import android.location.Location
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each location update of the active run to the service. */
class RunEngineLocationCollector(
    private val service: RecordingService,
    private val id: String,
) : FlowCollector<Location> {
    override suspend fun emit(value: Location) {
        // Each location is passed on with the id this collector was built for.
        service.onLocation(id, value)
    }
}
