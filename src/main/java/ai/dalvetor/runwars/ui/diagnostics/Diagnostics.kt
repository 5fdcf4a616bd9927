/*
 * Builds the diagnostics screen from the state of a DiagnosticsViewModel obtained through Koin.
 * Each time the screen resumes, the view model is asked to refresh, so the rows follow the latest
 * snapshot. The screen shows permission and power rows, then service, GPS and queue rows, then a
 * flush action, then device rows. The flush button calls the view model and stays disabled while
 * state.flushing is set. The outcome text appears only once state.flushResult is non-null.
 */
package ai.dalvetor.runwars.ui.diagnostics

import ai.dalvetor.runwars.BuildConfig
import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.common.Card
import ai.dalvetor.runwars.ui.common.KeyValueRow
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.common.SectionHeader
import ai.dalvetor.runwars.ui.common.SecondaryButton
import ai.dalvetor.runwars.ui.theme.Danger
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Success
import ai.dalvetor.runwars.ui.theme.Warning
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import org.koin.compose.viewmodel.koinViewModel

/** Экран диагностики: разрешения, состояние сервиса и GPS, очередь отправки,
 *  сведения об устройстве. */
@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    // koinViewModel resolves the view model through Koin, so its construction and dependencies are
    // defined outside this composable.
    val vm = koinViewModel<DiagnosticsViewModel>()
    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers
    // recomposition of the rows below.
    val state by vm.state.collectAsStateWithLifecycle()
    // Перепроверяем при каждом возвращении на экран — например, после выдачи
    // разрешения в системных настройках.
    LifecycleResumeEffect(Unit) {
        // ON_RESUME also fires on first display, so refresh runs once on entry as well as on every
        // return.
        vm.refresh()
        // The API requires this block, and it is empty because refresh leaves nothing to undo on
        // pause.
        onPauseOrDispose {}
    }

    // These four labels are resolved once per composition and shared by every yes/no row below.
    val yes = stringResource(R.string.diag_on)
    val no = stringResource(R.string.diag_off)
    val granted = stringResource(R.string.perm_granted)
    val notGranted = stringResource(R.string.common_no)

    RwScreen(title = stringResource(R.string.diag_title), onBack = onBack) {
        SectionHeader(stringResource(R.string.perm_title))
        Card {
            // A missing location permission is shown in Danger, while missing notification or
            // activity permissions below only get Warning.
            KeyValueRow(
                label = stringResource(R.string.diag_perm_location),
                value = if (state.fineLocation) granted else notGranted,
                valueColor = if (state.fineLocation) Success else Danger,
            )
            KeyValueRow(
                label = stringResource(R.string.diag_perm_notifications),
                value = if (state.notifications) granted else notGranted,
                valueColor = if (state.notifications) Success else Warning,
            )
            KeyValueRow(
                label = stringResource(R.string.diag_perm_activity),
                value = if (state.activity) granted else notGranted,
                valueColor = if (state.activity) Success else Warning,
            )
            KeyValueRow(
                label = stringResource(R.string.diag_location_enabled),
                value = if (state.locationEnabled) yes else no,
                valueColor = if (state.locationEnabled) Success else Danger,
            )
            // Исключение из оптимизации батареи — рекомендация, не блокер.
            KeyValueRow(
                label = stringResource(R.string.diag_battery),
                value = stringResource(
                    if (state.batteryIgnored) R.string.diag_battery_ignored else R.string.diag_battery_active
                ),
                valueColor = if (state.batteryIgnored) Success else Warning,
            )
            // The colours are inverted here: power-save mode turned on is the warning case.
            KeyValueRow(
                label = stringResource(R.string.diag_power_save),
                value = if (state.powerSave) yes else no,
                valueColor = if (state.powerSave) Warning else Success,
            )
        }
        SectionHeader(stringResource(R.string.diag_service))
        Card {
            KeyValueRow(
                label = stringResource(R.string.diag_service),
                value = stringResource(
                    if (state.serviceRunning) R.string.diag_service_running else R.string.diag_service_stopped
                ),
            )
            // lastFixAt of zero or less means there has been no fix yet. Otherwise the age is
            // elapsed milliseconds over 1000. For example, 45 500 ms gives 45 when the values are
            // Long, because integer division drops the remainder.
            val age = if (state.lastFixAt > 0) (System.currentTimeMillis() - state.lastFixAt) / 1000 else null
            // The accuracy suffix is added only when accuracy is non-null. "%.0f" rounds it to a
            // whole number, so 7.6 becomes "8", and Locale.ROOT keeps the formatting the same on
            // every device locale.
            KeyValueRow(
                label = stringResource(R.string.diag_gps_last_fix),
                value = if (age == null) stringResource(R.string.diag_gps_never)
                else stringResource(R.string.diag_gps_age, age.toInt()) +
                        (state.accuracy?.let { " · " + stringResource(R.string.diag_gps_accuracy, "%.0f".format(Locale.ROOT, it)) } ?: ""),
            )
            // Any queued chunk is highlighted as a warning, and zero falls back to the normal
            // onSurface colour.
            KeyValueRow(
                label = stringResource(R.string.diag_pending_chunks),
                value = state.pendingChunks.toString(),
                valueColor = if (state.pendingChunks > 0) Warning else MaterialTheme.colorScheme.onSurface,
            )
            KeyValueRow(
                label = stringResource(R.string.diag_play_services),
                value = stringResource(
                    if (state.gms) R.string.diag_available else R.string.diag_unavailable
                ),
            )
            // The source label is derived only from the gms flag: "fused" when it is true, "gps"
            // otherwise.
            KeyValueRow(
                label = stringResource(R.string.diag_location_source),
                value = if (state.gms) "fused" else "gps",
            )
        }

        Spacer(Modifier.height(12.dp))
        // Disabling while state.flushing is true blocks repeated taps until the view model clears
        // the flag.
        SecondaryButton(
            text = stringResource(R.string.diag_flush),
            onClick = vm::flush,
            enabled = !state.flushing,
        )
        // A null result renders nothing, true shows the done message in Success colour, and false
        // shows the failure message in Warning colour.
        state.flushResult?.let { ok ->
            Text(
                text = stringResource(if (ok) R.string.diag_flush_done else R.string.diag_flush_failed),
                color = if (ok) Success else Warning,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        // Сведения об устройстве.
        SectionHeader(stringResource(R.string.diag_device))
        Card {
            KeyValueRow(label = stringResource(R.string.diag_device), value = state.device)
            // Полный deviceId не влезает в строку — показываем первые 18 символов.
            KeyValueRow(label = "ID", value = state.deviceId.take(18), valueColor = Muted)
            // The renderer name is the build's constant, not read from state.
            KeyValueRow(
                label = stringResource(R.string.diag_map_renderer),
                value = BuildConfig.MAP_RENDERER,
            )
            // Developer options turned on are flagged with Warning, and turned off they use the
            // ordinary onSurface colour.
            KeyValueRow(
                label = stringResource(R.string.diag_dev_options),
                value = if (state.devOptions) yes else no,
                valueColor = if (state.devOptions) Warning else MaterialTheme.colorScheme.onSurface,
            )
            // Уровень защиты ключа устройства.
            KeyValueRow(
                label = stringResource(R.string.diag_key),
                value = when (state.keyLevel) {
                    "attested" -> stringResource(R.string.diag_key_attested)
                    "software" -> stringResource(R.string.diag_key_software)
                    else -> stringResource(R.string.diag_key_none)
                },
                valueColor = if (state.keyLevel == "attested") Success else Warning,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
