package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.common.KeyValueRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

/**
 * Composable lambdas of the settings screen that capture nothing: dialog
 * titles, texts and buttons, and the version card rows. Each is kept as a
 * single shared instance.
 */
object SettingsComposables {

    val nicknameLabel: @Composable () -> Unit = { Text(stringResource(R.string.set_nickname)) }
    val nicknameRule: @Composable () -> Unit = {
        Text(stringResource(R.string.onb_nick_rule))
    }
    val saveButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_save), color = ai.dalvetor.runwars.ui.theme.Primary)
    }

    /**
     * Version name and code are fixed literals here. Both rows put the whole formatted text in the
     * key and leave the value empty.
     */
    val versionRows: @Composable ColumnScope.() -> Unit = {
        KeyValueRow(stringResource(R.string.set_version, "0.1.0", 2026092502), "")
        KeyValueRow(stringResource(R.string.set_backend, "https://api.sample-backend.example/v1"), "")
    }

    /**
     * Same content as saveButton, kept as its own instance for the confirm dialog.
     */
    val saveConfirmButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_save), color = ai.dalvetor.runwars.ui.theme.Primary)
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel), color = Color.White)
    }

    val deleteTitle: @Composable () -> Unit = { Text(stringResource(R.string.set_delete_confirm_title)) }
    val deleteBody: @Composable () -> Unit = { Text(stringResource(R.string.set_delete_confirm_body)) }
    /**
     * Destructive actions use the danger color, while their cancel buttons stay white.
     */
    val deleteButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_delete), color = ai.dalvetor.runwars.ui.theme.Danger)
    }
    val deleteCancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel), color = Color.White)
    }

    val logoutLabel: @Composable () -> Unit = { Text(stringResource(R.string.prof_logout)) }
    val logoutConfirmBody: @Composable () -> Unit = { Text(stringResource(R.string.prof_logout_confirm)) }
    /**
     * Label text matches logoutLabel; only the color marks this as the confirming button.
     */
    val logoutButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.prof_logout), color = ai.dalvetor.runwars.ui.theme.Danger)
    }
    val logoutCancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel), color = Color.White)
    }
}
