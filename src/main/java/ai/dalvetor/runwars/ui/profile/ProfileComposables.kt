package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.R
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * Icon slots of the profile screen: the inbox badge icon and the
 * diagnostics and settings action icons. None of them capture state, so each
 * is kept as a single shared instance.
 */
object ProfileComposables {

    /**
     * Each icon takes its content description from a string resource, so screen readers announce
     * the action.
     */
    val settingsIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_settings), stringResource(R.string.prof_settings))
    }

    val diagnosticsIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_bug), stringResource(R.string.prof_diagnostics))
    }

    /**
     * Unlike the other two, this takes a BoxScope receiver to match a slot drawn inside a box.
     */
    val badgeIcon: @Composable BoxScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_notifications), stringResource(R.string.prof_inbox))
    }
}
