package ai.dalvetor.runwars.ui

import ai.dalvetor.runwars.service.RecordingEvent
import ai.dalvetor.runwars.ui.nav.Route
import ai.dalvetor.runwars.ui.nav.resetTo
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/** По событию записи либо к сводке (Finished), либо на главную (Cancelled). */
class RecordingEventCollector(private val navController: NavHostController) :
    FlowCollector<RecordingEvent> {
    override suspend fun emit(event: RecordingEvent) {
        // Error events cause no navigation.
        when (event) {
            is RecordingEvent.Finished -> navController.navigate(Route.Summary(event.activityId)) {
                // Main stays below Summary, so back returns to Main; single-top avoids stacking a
                // second Summary on top.
                popUpTo<Route.Main> { inclusive = false }
                launchSingleTop = true
            }
            is RecordingEvent.Cancelled -> navController.resetTo(Route.Main())
            is RecordingEvent.Error -> Unit
        }
    }
}
