/*
 * Shows the logo while it picks the start route from the stored session, then hands that route to
 * onResolved.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.ui.nav.Route
import ai.dalvetor.runwars.ui.theme.Bg
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject

/**
 * Shows the logo while it reads the stored session, then resolves the first screen: Welcome
 * without a login, the first missing onboarding step (in the order verify uses), else Main.
 */
@Composable
fun SplashScreen(onResolved: (Any) -> Unit) {
    val store = koinInject<SessionStore>()
    // Keyed on Unit, so it runs once each time the splash enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val s = store.current()
        onResolved(
            when {
                !s.isLoggedIn -> Route.Welcome
                // isReady is checked before the single fields, so a ready session goes straight to
                // Main; a session that is logged in and not ready, with a nickname but no
                // district, leads to District.
                s.isReady -> Route.Main()
                s.nickname.isNullOrBlank() -> Route.Nickname
                s.homeDistrictId == null -> Route.District
                !s.permissionsDone -> Route.Permissions
                else -> Route.Main()
            }
        )
    }
    Box(Modifier.fillMaxSize().background(Bg), contentAlignment = Alignment.Center) {
        // A null contentDescription marks the logo as decorative, so accessibility services skip
        // it.
        Image(painterResource(R.drawable.ic_splash), contentDescription = null, modifier = Modifier.size(160.dp))
    }
}
