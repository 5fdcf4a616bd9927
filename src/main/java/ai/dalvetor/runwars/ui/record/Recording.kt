/*
 * Drives the screen for recording a foot or bike activity: it starts or resumes a recording
 * through RecordingViewModel, draws the track on a map, and shows live stats, hints and finish or
 * discard dialogs. Recording data arrives as one state object collected from the view model, and
 * the local remembered flags only steer dialogs, banners and map readiness. On entry a start
 * effect either resumes an unfinished recording or starts a new one, first requesting location
 * permission if needed, and the permission result starts it again. Map updates wait until the map
 * reports ready. Finish either uploads through vm.finish or, for short distances, routes to the
 * discard dialog, which ends with vm.cancel.
 */
package ai.dalvetor.runwars.ui.record

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.service.GpsQuality
import ai.dalvetor.runwars.ui.common.ErrorBanner
import ai.dalvetor.runwars.ui.common.Permissions
import ai.dalvetor.runwars.ui.common.PrimaryButton
import ai.dalvetor.runwars.ui.map.MapController
import ai.dalvetor.runwars.ui.map.MapLibreView
import ai.dalvetor.runwars.ui.map.MapStyle
import ai.dalvetor.runwars.ui.theme.Danger
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.Secondary
import ai.dalvetor.runwars.ui.theme.StatStyle
import ai.dalvetor.runwars.ui.theme.Success
import ai.dalvetor.runwars.ui.theme.Warning
import ai.dalvetor.runwars.util.Format
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The slot contents are top-level values, so every recomposition passes the same lambda instances
 * to the icon and text slots below.
 */
val backIcon: (@Composable () -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_back),
        contentDescription = stringResource(R.string.common_back),
    )
}

/**
 * The RowScope receiver matches the content slot of TextButton, unlike the plain lambdas used for
 * dialog titles and bodies.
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

/**
 * Used as the title of the discard dialog, with cancelShortText as its body.
 */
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

@Composable
fun RecordingScreen(world: String?, onBack: () -> Unit) {
    // The view model is resolved through Koin for this screen; its state flow is the only source
    // of recording data here.
    val vm = koinViewModel<RecordingViewModel>()
    val r by vm.state.collectAsStateWithLifecycle()
    val pendingWorld by vm.world.collectAsStateWithLifecycle()
    // Parsed only when the world argument changes, and null when the route passed none; a null
    // value falls back to the view model's pending world.
    val requestedWorld = remember(world) { world?.let { World.fromWire(it) } }
    val ctx = LocalContext.current
    val cities = koinInject<CityRepository>()

    // The controller is kept across recompositions so map calls always reach the same
    // MapLibreView.
    val controller = remember { MapController() }
    var styleJson by remember { mutableStateOf<String?>(null) }
    var mapReady by remember { mutableStateOf(false) }
    var permissionRationale by remember { mutableStateOf(false) }
    var showFinish by remember { mutableStateOf(false) }
    var showShortConfirm by remember { mutableStateOf(false) }
    var showPreview by remember { mutableStateOf(true) }
    // Time in milliseconds of the last camera follow; starting at 0 lets the first fix move the
    // camera at once.
    var lastFollow by remember { mutableLongStateOf(0L) }
    // Read once when the screen enters composition, so a later switch of power-save mode is not
    // reflected until the screen is recreated.
    val isPowerSave = remember { Permissions.isPowerSaveMode(ctx) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The granted map is ignored and fine location is checked again; if it is still missing,
        // the rationale banner appears instead of a start.
        if (Permissions.hasFineLocation(ctx)) vm.start(ctx, requestedWorld ?: pendingWorld)
        else permissionRationale = true
    }

    // The map style is loaded once, and MapLibreView gets null until it is ready.
    LaunchedEffect(Unit) { styleJson = MapStyle.load(ctx, cities) }

    // Старт / возобновление. Не лезем в сервис, если он уже пишет.
    LaunchedEffect(Unit) {
        // The value of r is the one current when the effect first runs, so a recording already
        // running in the service is left alone.
        if (r.running) return@LaunchedEffect
        // An unfinished recording takes precedence over a requested world, which is ignored in
        // that case.
        if (vm.hasUnfinished()) {
            vm.resume(ctx)
        } else {
            // With nothing unfinished and no requested world, nothing starts, and Finish stays
            // disabled until r.running becomes true.
            if (requestedWorld != null) {
                if (Permissions.hasFineLocation(ctx)) vm.start(ctx, requestedWorld)
                else permissionLauncher.launch(Permissions.locationPermissions)
            }
        }
    }

    // Обновляем данные трека/трейла на карте и камеру вслед за пользователем.
    LaunchedEffect(r.track.size, r.previewTrail, r.previewLoop, r.lastLat, mapReady) {
        // The effect reruns whenever the track size, preview, last latitude or map readiness
        // changes; when mapReady turns true it reruns and pushes all current data at once, so
        // nothing sent earlier is lost.
        if (!mapReady) return@LaunchedEffect
        controller.setTrack(r.track)
        // The preview features are built from the same state snapshot as the track, so both layers
        // match.
        controller.setData("rw-preview", vm.previewFeatures(r))
        controller.setPuck(r.lastLat, r.lastLon)
        val lat = r.lastLat
        val lon = r.lastLon
        if (lat != null && lon != null) {
            val now = System.currentTimeMillis()
            // The camera follows at most once every 3 seconds: with a move at t=10000, fixes at
            // 12000 and 13000 are skipped and one at 13001 moves it again, at zoom 16.
            if (now - lastFollow > 3_000) {
                lastFollow = now
                controller.moveTo(lat, lon, 16.0)
            }
        }
    }

    // GPS quality is derived from the state on each recomposition and feeds only the chip.
    val gps = r.gpsQuality()
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // ── шапка
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = backIcon)
            // The recorded world wins only once the activity has an id; before that the requested
            // world, then the pending one, is shown.
            val w = (if (r.activityId != null) r.world else null) ?: requestedWorld ?: pendingWorld
            Text(
                stringResource(if (w == World.FOOT) R.string.map_world_foot else R.string.map_world_bike),
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.weight(1f))
            GpsChip(gps)
            Spacer(Modifier.width(12.dp))
        }

        // ── карта
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The ready callback flips mapReady, which triggers the map update effect above.
            MapLibreView(controller, styleJson, Modifier.fillMaxSize()) { mapReady = true }
            // Tapping the hint hides it for as long as this screen stays in composition; it
            // appears only after at least one cell is counted.
            if (showPreview && r.cells > 0) {
                Text(
                    stringResource(R.string.rec_preview_hint),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp)
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
                        .clickable { showPreview = false }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // ── статистика
        Column(Modifier.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                BigStat(stringResource(R.string.rec_distance), stringResource(R.string.common_km, Format.km(r.distanceM)), Modifier.weight(1f))
                BigStat(stringResource(R.string.rec_time), Format.duration(r.durationS), Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Cells get the Primary accent, while the other stats use the default onSurface
                // colour.
                BigStat(stringResource(R.string.rec_cells), r.cells.toString(), Modifier.weight(1f), Primary)
                // Steps replace pace only on foot with a step sensor; bike recordings and foot
                // without the sensor show pace.
                if (r.world == World.FOOT && r.stepSensor) {
                    BigStat(stringResource(R.string.rec_steps), r.steps.toString(), Modifier.weight(1f))
                } else {
                    BigStat(stringResource(R.string.rec_pace), Format.pace(r.distanceM, r.durationS), Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(8.dp))

            // Copied to a local so the null check smart-casts for the comparisons below.
            val gap = r.loopGapM
            when {
                r.loopsClosed > 0 -> Hint(stringResource(R.string.rec_loop_closed), Primary)
                // A closed loop hides the gap hint. Otherwise the gap is shown only within (0,
                // 400] metres and truncated, so 123.7 appears as 123.
                gap != null && gap > 0 && gap <= 400 -> Hint(stringResource(R.string.rec_loop_hint_gap, gap.toInt()), Secondary)
            }
            // These hints are independent and can stack below the loop hint.
            if (r.mockDetected) Hint(stringResource(R.string.rec_mock_warning), Danger)
            if (r.pendingChunks > 0) Hint(stringResource(R.string.rec_offline_queue, r.pendingChunks), Warning)
            if (r.running && !r.serverStarted) Hint(stringResource(R.string.rec_start_failed_offline), Muted)
            if (isPowerSave) Hint(stringResource(R.string.rec_battery_saver_warning), Warning)

            if (permissionRationale) {
                // The banner's action requests the same permissions again, and the launcher
                // callback retries the start.
                ErrorBanner(stringResource(R.string.rec_permission_missing)) {
                    permissionLauncher.launch(Permissions.locationPermissions)
                }
                Spacer(Modifier.height(8.dp))
            }

            // While finishing, the Finish and Discard buttons are replaced by the progress bar, so
            // neither can be pressed during upload.
            if (r.finishing) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = Primary)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.rec_uploading), color = Muted, style = MaterialTheme.typography.bodyMedium)
            } else {
                Spacer(Modifier.height(4.dp))
                // Below vm.minActivityM, Finish opens the discard dialog, and its confirm button
                // cancels instead of finishing.
                PrimaryButton(
                    stringResource(R.string.rec_finish),
                    onClick = {
                        if (r.distanceM < vm.minActivityM) showShortConfirm = true else showFinish = true
                    },
                    enabled = r.running,
                )
                // Discard is not gated on r.running. It always goes through the discard dialog,
                // which ends with vm.cancel.
                TextButton(
                    onClick = { showShortConfirm = true },
                    modifier = Modifier.fillMaxWidth(),
                    content = cancelMutedText,
                )
            }
        }
    }

    if (showFinish) {
        // Confirm closes the dialog before calling vm.finish, so it does not stay open while the
        // upload runs.
        AlertDialog(
            onDismissRequest = { showFinish = false },
            confirmButton = { TextButton({ showFinish = false; vm.finish(ctx) }, content = finishPrimaryText) },
            dismissButton = { TextButton({ showFinish = false }, content = cancelWhiteButtonText) },
            title = finishConfirmTitle,
            text = finishConfirmBody,
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
    if (showShortConfirm) {
        // Serves both the Discard button and Finish below the minimum distance; confirming deletes
        // the recording through vm.cancel.
        AlertDialog(
            onDismissRequest = { showShortConfirm = false },
            confirmButton = { TextButton({ showShortConfirm = false; vm.cancel(ctx) }, content = deleteDangerText) },
            dismissButton = { TextButton({ showShortConfirm = false }, content = cancelWhiteDialogText) },
            title = cancelText,
            text = cancelShortText,
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}

@Composable
private fun GpsChip(q: GpsQuality) {
    // The when covers every GpsQuality value, pairing each label with its dot colour from green
    // for GOOD to Danger for NONE.
    val (text, dot) = when (q) {
        GpsQuality.GOOD -> stringResource(R.string.rec_gps_good) to Success
        GpsQuality.OK -> stringResource(R.string.rec_gps_ok) to Primary
        GpsQuality.POOR -> stringResource(R.string.rec_gps_poor) to Warning
        GpsQuality.NONE -> stringResource(R.string.rec_gps_none) to Danger
    }
    Row(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(20.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(dot, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun BigStat(label: String, value: String, modifier: Modifier = Modifier, accent: Color = MaterialTheme.colorScheme.onSurface) {
    Column(
        modifier
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(label, color = Muted, style = MaterialTheme.typography.labelMedium)
        Text(value, color = accent, style = StatStyle)
    }
}

@Composable
private fun Hint(text: String, color: Color) {
    // The bottom padding spaces out hints when several are shown together.
    Text(text, color = color, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 6.dp))
}
