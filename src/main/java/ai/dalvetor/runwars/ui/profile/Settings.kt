/*
 * Builds the settings screen from a SettingsViewModel obtained through Koin. It reads two flows:
 * session, which holds the user's stored profile and preferences and may be null, and state, which
 * holds error, message and busy. Every control sends its change back through a model method, and
 * navigation goes out through the four callbacks. Three local flags decide which dialog is drawn
 * after RwScreen. Delete and logout run only from their confirmation dialogs, and each hands
 * onLoggedOut to the model.
 */
package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.BuildConfig
import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.common.Card
import ai.dalvetor.runwars.ui.common.DangerTextButton
import ai.dalvetor.runwars.ui.common.ErrorBanner
import ai.dalvetor.runwars.ui.common.KeyValueRow
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.common.SecondaryButton
import ai.dalvetor.runwars.ui.common.SectionHeader
import ai.dalvetor.runwars.ui.common.errorMessage
import ai.dalvetor.runwars.ui.onboarding.ToggleCard
import ai.dalvetor.runwars.ui.onboarding.fieldColors
import ai.dalvetor.runwars.ui.theme.Danger
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.Surface2
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel

/**
 * Экран настроек.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenZones: () -> Unit,
    onOpenOem: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // koinViewModel is tied to the current ViewModelStoreOwner, so recomposition reuses the same
    // model instead of creating a new one.
    val model: SettingsViewModel = koinViewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and the
    // screen recomposes whenever session or state emits.
    val session by model.session.collectAsStateWithLifecycle()
    val ui by model.state.collectAsStateWithLifecycle()
    // This context is captured here for setLocale, because LocalContext can only be read inside a
    // composable and not inside an onClick lambda.
    val context = LocalContext.current
    // This document version is sent with both consent toggles, so each consent change records
    // which document version it applies to.
    val docVersion = stringResource(R.string.onb_consent_doc_version)

    // The dialog flags use plain remember, so they survive recomposition but not a configuration
    // change.
    var nicknameDialog by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showLogoutConfirm by remember { mutableStateOf(false) }
    // The slider keeps local state so it can follow the finger without writing on every move.
    // Keying it on the stored value resets it whenever session reports a new distance. A null
    // session or field starts it at 500.
    var hideStartEnd by remember(session?.hideStartEndM) {
        mutableFloatStateOf((session?.hideStartEndM ?: 500).toFloat())
    }

    RwScreen(title = stringResource(R.string.set_title), onBack = onBack) {
        // Dismissing the banner calls clearMessage, which the model is expected to use to drop the
        // error.
        ui.error?.let { ErrorBanner(message = errorMessage(it), onDismiss = model::clearMessage) }
        // The when is used as an expression, so it must cover every Message constant, and adding a
        // constant will not compile until a branch is added here.
        ui.message?.let { msg ->
            Text(
                text = when (msg) {
                    SettingsViewModel.Message.SAVED -> stringResource(R.string.set_saved)
                    SettingsViewModel.Message.EXPORT_DONE -> stringResource(R.string.set_export_done)
                    SettingsViewModel.Message.DELETE_DONE -> stringResource(R.string.set_delete_done)
                },
                color = Primary, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }

        // — Аккаунт —
        SectionHeader(title = stringResource(R.string.set_account))
        Card {
            // While session is null, the nickname and email rows show empty strings.
            KeyValueRow(stringResource(R.string.set_nickname), session?.nickname ?: "")
            // This button only opens the nickname dialog; it saves nothing by itself.
            TextButton(onClick = { nicknameDialog = true }) {
                Text(stringResource(R.string.common_save), color = Primary)
            }
            KeyValueRow(stringResource(R.string.auth_email_hint), session?.email ?: "")
        }

        // — Приватность —
        SectionHeader(title = stringResource(R.string.set_privacy))
        Text(stringResource(R.string.set_visibility), color = Muted,
            style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        // A chip is selected only when session.visibility equals its key exactly. With a null
        // session or an unknown value, no chip is selected.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                "all" to R.string.set_visibility_all,
                "club" to R.string.set_visibility_club,
                "friends" to R.string.set_visibility_friends,
                "me" to R.string.set_visibility_me,
            ).forEach { (value, labelRes) ->
                FilterChip(
                    selected = session?.visibility == value,
                    onClick = { model.setVisibility(value) },
                    label = { Text(stringResource(labelRes)) },
                    colors = FilterChipDefaults.filterChipColors(
                        labelColor = Muted,
                        selectedContainerColor = Surface2, selectedLabelColor = Primary,
                    ),
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.set_hide_start_end), color = Muted,
            style = MaterialTheme.typography.titleSmall)
        // With steps = 9 over 0 to 1000 the slider has 11 stops, 100 apart. The value is sent only
        // when the drag ends. It is cut to whole hundreds by truncation: 500f becomes 5.0, then 5,
        // then 500.
        Slider(
            value = hideStartEnd,
            onValueChange = { hideStartEnd = it },
            valueRange = 0f..1000f,
            steps = 9,
            onValueChangeFinished = { model.setHideStartEnd((hideStartEnd / 100f).toInt() * 100) },
        )
        // The label uses the same truncation as the value sent to the model, so the number shown
        // during a drag is the one that will be saved.
        Text(
            stringResource(R.string.set_hide_start_end_value, (hideStartEnd / 100f).toInt() * 100),
            color = Muted, style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(12.dp))
        SecondaryButton(text = stringResource(R.string.set_private_zones), onClick = onOpenZones)

        Spacer(Modifier.height(12.dp))
        // Before session loads, map consent shows as on and marketing as off, and the next toggle
        // sends the flipped value.
        ToggleCard(
            title = stringResource(R.string.set_map_consent),
            body = stringResource(R.string.onb_optional_map_body),
            checked = session?.consentMap ?: true,
            onCheckedChange = { model.setMapConsent(it, docVersion) },
        )
        Spacer(Modifier.height(8.dp))
        ToggleCard(
            title = stringResource(R.string.set_marketing_consent),
            body = stringResource(R.string.onb_optional_marketing_body),
            checked = session?.consentMarketing ?: false,
            onCheckedChange = { model.setMarketingConsent(it, docVersion) },
        )

        // — Язык —
        SectionHeader(title = stringResource(R.string.set_locale))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                "system" to R.string.set_locale_system,
                "ru" to R.string.set_locale_ru,
                "en" to R.string.set_locale_en,
            ).forEach { (value, labelRes) ->
                FilterChip(
                    selected = (session?.locale ?: "system") == value,
                    onClick = { model.setLocale(context, value) },
                    label = { Text(stringResource(labelRes)) },
                    colors = FilterChipDefaults.filterChipColors(
                        labelColor = Muted,
                        selectedContainerColor = Surface2, selectedLabelColor = Primary,
                    ),
                )
            }
        }

        // — Push —
        SectionHeader(title = stringResource(R.string.set_push))
        // Push counts as registered only when a token exists and equals the last registered token.
        // Token "a" with registered "b", or a null token, shows the none status.
        val registered = session?.pushToken != null && session?.pushRegisteredToken == session?.pushToken
        Text(
            if (registered) stringResource(R.string.set_push_status_registered, session?.pushProvider ?: "")
            else stringResource(R.string.set_push_status_none),
            color = Muted, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // The button is disabled while ui.busy is set, so a registration cannot be started twice
        // while one is running.
        SecondaryButton(
            text = stringResource(R.string.set_push_register),
            onClick = model::registerPush,
            enabled = !ui.busy,
        )

        Spacer(Modifier.height(8.dp))
        SecondaryButton(text = stringResource(R.string.set_oem_tips), onClick = onOpenOem)

        SectionHeader(title = stringResource(R.string.set_about))
        Card {
            // The version name and code are formatted into the key string itself, so the value
            // column is left empty; the backend row below works the same way.
            KeyValueRow(stringResource(R.string.set_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE), "")
            KeyValueRow(stringResource(R.string.set_backend, BuildConfig.API_BASE_URL), "")
        }

        Spacer(Modifier.height(12.dp))
        // Export shares the busy flag with push registration, so either one disables both buttons.
        SecondaryButton(
            text = stringResource(R.string.set_export),
            onClick = model::export,
            enabled = !ui.busy,
        )

        Spacer(Modifier.height(8.dp))
        // Logout goes through a confirmation dialog instead of calling the model directly.
        SecondaryButton(text = stringResource(R.string.prof_logout), onClick = { showLogoutConfirm = true })

        Spacer(Modifier.height(8.dp))
        DangerTextButton(
            text = stringResource(R.string.set_delete),
            onClick = { showDeleteConfirm = true },
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(24.dp))
    }

    // The dialogs are drawn after RwScreen, outside its content, and AlertDialog opens in its own
    // window over the screen.
    if (nicknameDialog) {
        // The field text is remembered only while the dialog is shown, so each time it opens it
        // starts again from the current session nickname.
        var text by remember { mutableStateOf(session?.nickname ?: "") }
        // Confirm clears the flag and then calls setNickname with the edited text, while dismiss
        // or cancel drops the edit. The onValueChange cuts input to its first 20 characters, so
        // pasted text that is longer is silently truncated.
        AlertDialog(
            onDismissRequest = { nicknameDialog = false },
            confirmButton = { TextButton(onClick = {
                nicknameDialog = false; model.setNickname(text)
            }) { Text(stringResource(R.string.common_save), color = Primary) } },
            dismissButton = { TextButton(onClick = { nicknameDialog = false }) {
                Text(stringResource(R.string.common_cancel), color = Color.White)
            } },
            title = { Text(stringResource(R.string.set_nickname)) },
            text = {
                OutlinedTextField(
                    value = text, onValueChange = { text = it.take(20) },
                    supportingText = { Text(stringResource(R.string.onb_nick_rule)) }, singleLine = true, colors = fieldColors(),
                )
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
    // deleteAccount receives onLoggedOut, so the model decides when, and whether, to leave the
    // screen after the deletion call.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = { TextButton(onClick = {
                showDeleteConfirm = false; model.deleteAccount(onLoggedOut)
            }) { Text(stringResource(R.string.common_delete), color = Danger) } },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) {
                Text(stringResource(R.string.common_cancel), color = Color.White)
            } },
            title = { Text(stringResource(R.string.set_delete_confirm_title)) },
            text = { Text(stringResource(R.string.set_delete_confirm_body)) },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
    // logout is wired the same way as delete, with the flag cleared before the model call so the
    // dialog closes at once.
    if (showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            confirmButton = { TextButton(onClick = {
                showLogoutConfirm = false; model.logout(onLoggedOut)
            }) { Text(stringResource(R.string.prof_logout), color = Danger) } },
            dismissButton = { TextButton(onClick = { showLogoutConfirm = false }) {
                Text(stringResource(R.string.common_cancel), color = Color.White)
            } },
            title = { Text(stringResource(R.string.prof_logout)) },
            text = { Text(stringResource(R.string.prof_logout_confirm)) },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}
