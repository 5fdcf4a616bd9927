package ai.dalvetor.runwars.ui.record

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.theme.Danger
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * Top-level composable lambdas are single instances, so passing one as a slot argument gives
 * Compose the same object on every recomposition rather than a new lambda each time.
 */
val backIcon: (@Composable () -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_back),
        contentDescription = stringResource(R.string.common_back),
    )
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this fits there
 * directly. The plain () -> Unit values fit slots without a receiver, such as dialog title and
 * text.
 */
val cancelMutedText: (@Composable RowScope.() -> Unit) = {
    Text(stringResource(R.string.rec_cancel), color = Muted)
}

val finishConfirmTitle: (@Composable () -> Unit) = {
    Text(stringResource(R.string.rec_finish_confirm_title))
}

val finishConfirmBody: (@Composable () -> Unit) = {
    Text(stringResource(R.string.rec_finish_confirm_body))
}

val finishPrimaryText: (@Composable RowScope.() -> Unit) = {
    Text(stringResource(R.string.rec_finish), color = Primary)
}

val cancelWhiteButtonText: (@Composable RowScope.() -> Unit) = {
    Text(stringResource(R.string.common_cancel), color = Color.White)
}

val cancelText: (@Composable () -> Unit) = {
    Text(stringResource(R.string.rec_cancel))
}

val cancelShortText: (@Composable () -> Unit) = {
    Text(stringResource(R.string.rec_cancel_short))
}

val deleteDangerText: (@Composable RowScope.() -> Unit) = {
    Text(stringResource(R.string.common_delete), color = Danger)
}

val cancelWhiteDialogText: (@Composable RowScope.() -> Unit) = {
    Text(stringResource(R.string.common_cancel), color = Color.White)
}
