package ai.dalvetor.runwars.ui

import ai.dalvetor.runwars.ui.nav.Route
import ai.dalvetor.runwars.ui.nav.resetTo
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/** Сброс стека навигации на Email. */
class EmailResetCollector(private val navController: NavHostController) :
    FlowCollector<Unit> {
    /**
     * Every emission resets the stack to Email; the Unit value carries nothing.
     */
    override suspend fun emit(value: Unit) {
        navController.resetTo(Route.Email)
    }
}
