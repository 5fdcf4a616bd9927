package ai.dalvetor.runwars.ui

import ai.dalvetor.runwars.ui.nav.Route
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

/** Истина, если запись стека не относится к Splash. */
suspend fun isNotSplash(entry: NavBackStackEntry): Boolean =
    !entry.destination.hasRoute(Route.Splash::class)
