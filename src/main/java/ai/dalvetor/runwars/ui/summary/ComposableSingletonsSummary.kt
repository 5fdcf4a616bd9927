package ai.dalvetor.runwars.ui.summary

import ai.dalvetor.runwars.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * One shared lambda instance for the open-map button's RowScope content, tinted with the theme's
 * secondary color.
 */
@Suppress("unused")
internal object ComposableSingletonsSummary {
    // Подпись кнопки открытия карты
    val openMapButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.sum_open_map),
            color = MaterialTheme.colorScheme.secondary,
        )
    }
}
