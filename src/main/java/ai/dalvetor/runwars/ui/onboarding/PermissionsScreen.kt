/*
 * Two onboarding screens: one shows a card for each permission and for battery optimization, and
 * lets the user finish only once precise location is granted; the other shows vendor-specific
 * autostart and battery steps and records that they were seen. Grant state is read again whenever
 * a shared recheck counter changes. The counter goes up when the permission launcher returns and
 * on every resume. A second counter, asks, decides when each card offers a link to app settings.
 * Finishing hands onDone to the view model's completeOnboarding, while the tips screen saves its
 * flag in a coroutine and calls onDone straight away.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.ui.common.Card
import ai.dalvetor.runwars.ui.common.Permissions
import ai.dalvetor.runwars.ui.common.PrimaryButton
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.common.SecondaryButton
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Success
import ai.dalvetor.runwars.ui.theme.Warning
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Permissions step — precise location is required to finish, the other permissions are
 *  optional and can also be granted from the corresponding system settings. */
@Composable
fun PermissionsScreen(onDone: () -> Unit, onOemTips: () -> Unit) {
    val vm = onboardingViewModel()
    val context = LocalContext.current

    // Bump on system callbacks to recompute permission state.
    val recheck = remember { mutableIntStateOf(0) }
    // Count of grant taps; used to decide when the Settings link is offered.
    val asks = remember { mutableIntStateOf(0) }

    // One launcher serves all three permission groups. Its callback ignores the result map and
    // only bumps recheck, so the keyed remember blocks below query the system again.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { recheck.intValue++ }

    // Refresh when returning from system settings.
    LifecycleResumeEffect(Unit) {
        // Changes made in system settings, such as battery exemption or permissions toggled on the
        // app settings page, never come back through the launcher callback. Bumping on resume is
        // what picks them up.
        recheck.intValue++
        onPauseOrDispose {}
    }

    // Every check is keyed on recheck, so it runs again only when the counter changes, not on
    // every recomposition.
    val fineLocation = remember(recheck.intValue) { Permissions.hasFineLocation(context) }
    // This is true when some location is granted but not fine, as when the user picks approximate
    // location. It drives the precise-location hint on the location card.
    val coarseOnly = remember(recheck.intValue) {
        !fineLocation && Permissions.hasAnyLocation(context)
    }
    val notifications = remember(recheck.intValue) { Permissions.hasNotifications(context) }
    val activityRecognition = remember(recheck.intValue) { Permissions.hasActivityRecognition(context) }
    val battery = remember(recheck.intValue) { Permissions.isIgnoringBatteryOptimizations(context) }

    RwScreen(title = stringResource(R.string.perm_title)) {
        Text(
            stringResource(R.string.perm_body),
            style = MaterialTheme.typography.bodyMedium,
            color = Muted
        )
        Spacer(Modifier.height(16.dp))

        // asks is shared by every grant button. A single tap on any card makes asks 1, which
        // already shows this card's settings link while fine location is missing.
        PermissionCard(
            title = stringResource(R.string.perm_location_title),
            body = stringResource(R.string.perm_location_body),
            granted = fineLocation,
            onGrant = { asks.intValue++; launcher.launch(Permissions.locationPermissions) },
            onSettings = { OemIntents.openAppSettings(context) },
            showSettings = asks.intValue > 0 && !fineLocation,
            hint = if (coarseOnly) stringResource(R.string.perm_location_precise_hint) else null
        )
        Spacer(Modifier.height(12.dp))
        // Notifications have a runtime permission only from API 33. On older devices this card and
        // its spacer are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionCard(
                title = stringResource(R.string.perm_notifications_title),
                body = stringResource(R.string.perm_notifications_body),
                granted = notifications,
                onGrant = { asks.intValue++; launcher.launch(Permissions.notificationPermissions) },
                onSettings = { OemIntents.openAppSettings(context) },
                showSettings = asks.intValue > 1 && !notifications
            )
            Spacer(Modifier.height(12.dp))
        }
        // Activity recognition became a runtime permission at API 29, so the card is shown only
        // from then on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionCard(
                title = stringResource(R.string.perm_activity_title),
                body = stringResource(R.string.perm_activity_body),
                granted = activityRecognition,
                onGrant = { asks.intValue++; launcher.launch(Permissions.activityPermissions) },
                onSettings = { OemIntents.openAppSettings(context) },
                showSettings = asks.intValue > 1 && !activityRecognition
            )
            Spacer(Modifier.height(12.dp))
        }
        // Battery optimization has no runtime permission to request. Both actions open battery
        // settings, showSettings keeps its default of false, and the granted state refreshes
        // through the resume bump.
        PermissionCard(
            title = stringResource(R.string.perm_battery_title),
            body = stringResource(R.string.perm_battery_body),
            granted = battery,
            grantLabel = stringResource(R.string.perm_battery_open),
            grantedLabel = stringResource(R.string.perm_battery_ok),
            onGrant = { OemIntents.openBatterySettings(context) },
            onSettings = { OemIntents.openBatterySettings(context) }
        )
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onOemTips) { Text(stringResource(R.string.perm_oem_link)) }

        Spacer(Modifier.height(16.dp))
        // Only fine location unlocks finishing. Coarse location alone leaves the button disabled.
        PrimaryButton(
            stringResource(R.string.perm_finish),
            { vm.completeOnboarding(onDone) },
            enabled = fineLocation
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * The card shows a title, body and optional hint. While not granted, it adds a grant button and,
 * when showSettings is set, a settings link. The two label defaults are resolved in composable
 * context, so callers can leave them out.
 */
@Composable
private fun PermissionCard(
    title: String,
    body: String,
    granted: Boolean,
    onGrant: () -> Unit,
    onSettings: () -> Unit,
    hint: String? = null,
    showSettings: Boolean = false,
    grantedLabel: String = stringResource(R.string.perm_granted),
    grantLabel: String = stringResource(R.string.perm_grant)
) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )
            Text(
                if (granted) grantedLabel else "",
                color = Success,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(body, style = MaterialTheme.typography.bodySmall, color = Muted)
        if (hint != null) {
            Spacer(Modifier.height(6.dp))
            Text(hint, color = Warning, style = MaterialTheme.typography.bodySmall)
        }
        // Once granted, both actions disappear, so showSettings has an effect only while the item
        // is still missing.
        if (!granted) {
            Spacer(Modifier.height(12.dp))
            SecondaryButton(grantLabel, onGrant)
            if (showSettings) {
                TextButton(onClick = onSettings, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.perm_denied_settings))
                }
            }
        }
    }
}

/** OEM tips — vendor-specific steps for autostart and battery settings. */
@Composable
fun OemTipsScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val store = koinInject<SessionStore>()
    val scope = rememberCoroutineScope()
    // The vendor is detected once and kept for as long as this screen stays in the composition.
    val oem = remember { OemIntents.detect() }
    // The string is resolved here because stringResource cannot be called inside the click lambdas
    // below, where the toasts use it.
    val notFound = stringResource(R.string.oem_not_found)

    RwScreen(title = stringResource(R.string.oem_title), onBack = onDone) {
        Text(
            stringResource(R.string.oem_body),
            style = MaterialTheme.typography.bodyMedium,
            color = Muted
        )
        Spacer(Modifier.height(16.dp))

        // A recognised vendor sees only its own section. OTHER sees the generic steps followed by
        // all three vendor sections, because the right one is unknown.
        val sections = when (oem) {
            OemIntents.Oem.XIAOMI -> listOf(R.string.oem_xiaomi_title to R.string.oem_xiaomi_steps)
            OemIntents.Oem.HUAWEI -> listOf(R.string.oem_huawei_title to R.string.oem_huawei_steps)
            OemIntents.Oem.SAMSUNG -> listOf(R.string.oem_samsung_title to R.string.oem_samsung_steps)
            OemIntents.Oem.OTHER -> listOf(
                R.string.oem_generic_title to R.string.oem_generic_steps,
                R.string.oem_xiaomi_title to R.string.oem_xiaomi_steps,
                R.string.oem_huawei_title to R.string.oem_huawei_steps,
                R.string.oem_samsung_title to R.string.oem_samsung_steps
            )
        }
        sections.forEach { (titleRes, stepsRes) ->
            Card(modifier = Modifier.padding(bottom = 12.dp)) {
                Text(stringResource(titleRes), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(stepsRes), style = MaterialTheme.typography.bodyMedium)
            }
        }

        SecondaryButton(stringResource(R.string.oem_open), {
            // openAutostart reports false when it cannot open a screen, and the user then gets the
            // not-found toast.
            if (!OemIntents.openAutostart(context)) {
                Toast.makeText(context, notFound, Toast.LENGTH_SHORT).show()
            }
        })
        Spacer(Modifier.height(8.dp))
        SecondaryButton(stringResource(R.string.oem_open_battery), {
            // Battery settings use the same boolean result as autostart, so a failed open is
            // reported with the same toast.
            if (!OemIntents.openBatterySettings(context)) {
                Toast.makeText(context, notFound, Toast.LENGTH_SHORT).show()
            }
        })

        Spacer(Modifier.height(20.dp))
        PrimaryButton(stringResource(R.string.oem_done), {
            // The flag is written in the screen's coroutine scope, and onDone is called right
            // after without waiting for the write to finish.
            scope.launch { store.setOemTipsSeen(true) }
            onDone()
        })
        Spacer(Modifier.height(16.dp))
    }
}
