package ai.dalvetor.runwars.ui.nav

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

/**
 * Resets the back stack to [route]: pops the whole current graph off the stack (inclusive)
 * and navigates single-top.
 *
 * [extra] lets a caller add further navigate options; it runs after the defaults.
 */
fun <T : Any> NavHostController.resetTo(
    route: T,
    extra: NavOptionsBuilder.() -> Unit = {},
) {
    navigate(route) {
        // Popping the graph id inclusively clears every destination, so Back from [route] has
        // nothing earlier to return to.
        popUpTo(graph.id) { inclusive = true }
        launchSingleTop = true
        extra()
    }
}
