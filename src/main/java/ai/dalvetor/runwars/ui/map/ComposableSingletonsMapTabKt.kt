package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.theme.Danger
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

// Shared composable content lambdas for the map tab's buttons, icons and report dialog.
object ComposableSingletonsMapTabKt {
    /**
     * Held as vals so each recomposition gets the same lambda instance, and a slot parameter
     * compares equal when nothing changed.
     */
    internal val iconLayers: @Composable () -> Unit = { Icon(painterResource(id = R.drawable.ic_layers), contentDescription = stringResource(id = R.string.map_layers)) }
    internal val iconMyLocation: @Composable () -> Unit = { Icon(painterResource(id = R.drawable.ic_my_location), contentDescription = stringResource(id = R.string.map_my_location)) }
    /**
     * The RowScope receiver lets this go straight into a button's content slot. Report actions use
     * the danger colour, while cancel stays white.
     */
    internal val textCellReport: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.cell_report), color = Danger) }
    internal val textReportTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.report_title)) }
    internal val textReportCommentHint: @Composable () -> Unit = { Text(text = stringResource(R.string.report_comment_hint)) }
    internal val textReportSend: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.report_send), color = Danger) }
    internal val textCancel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.common_cancel), color = Color.White) }
}
