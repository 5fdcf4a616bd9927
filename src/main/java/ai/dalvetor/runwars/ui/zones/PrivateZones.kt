package ai.dalvetor.runwars.ui.zones

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.theme.Danger
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Typed as a RowScope lambda so it matches the content slot of Material3 buttons and other
 * Row-based composables.
 */
internal val zonesUseLocationLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.zones_use_location),
        color = MaterialTheme.colorScheme.secondary,
    )
}

/**
 * Uses danger rather than a colorScheme role, unlike the location label.
 */
internal val commonDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.common_delete),
        color = Danger,
    )
}
