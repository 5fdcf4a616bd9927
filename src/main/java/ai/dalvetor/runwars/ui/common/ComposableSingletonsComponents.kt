package ai.dalvetor.runwars.ui.common

import ai.dalvetor.runwars.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * Composable lambdas of the common components, kept as shared singletons.
 */
internal object ComposableSingletonsComponents {

    // empty content
    val lambda1421790027: @Composable () -> Unit = {}

    // back arrow icon
    val lambda_1892639526: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_arrow_back),
            stringResource(R.string.common_back),
        )
    }

    // "Retry" label of a text button
    val lambda1506099850: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_retry))
    }
}
