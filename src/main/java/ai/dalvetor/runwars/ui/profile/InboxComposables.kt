package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.theme.Primary
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Composable lambdas of the inbox screen that capture nothing, kept as single
 * shared instances.
 */
object InboxComposables {

    /**
     * Captures nothing, so every recomposition gets this same instance and the slot it fills sees
     * an unchanged lambda.
     */
    val markAllRead: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.prof_mark_all_read), color = Primary)
    }
}
