/*
 * The map tab composable. It reads the view model's state, recording and ownership-version flows,
 * and keeps local UI flags for readiness, the layers panel and dialogs. It drives a remembered
 * MapController through MapLibreView. Once the style reports ready, effects keyed on that flag and
 * on state push layer visibility, ownership, heat, district, arena and focus data into the map's
 * sources. Camera-idle events refresh the ownership and heat data for the visible bounds. A map
 * click selects a cell, which opens the inspector at the bottom, and the start button opens the
 * world choice before recording.
 */
package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.api.CellEventDto
import ai.dalvetor.runwars.data.api.nameOrSelf
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.location.LocationSources
import ai.dalvetor.runwars.ui.common.ErrorBanner
import ai.dalvetor.runwars.ui.common.Permissions
import ai.dalvetor.runwars.ui.common.PrimaryButton
import ai.dalvetor.runwars.ui.common.errorMessage
import ai.dalvetor.runwars.ui.theme.Danger
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.util.Format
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The world map: owned cells, districts, arenas and heat over the city style, with layer toggles,
 * the world switch, the cell inspector, the my-location puck, and the start / recording controls.
 */
@Composable
fun MapTab(
    vm: MapViewModel,
    focusH3: String?,
    onStartRecording: (String?) -> Unit,
    onClearSelection: () -> Unit,
) {
    val context = LocalContext.current
    val cities = koinInject<CityRepository>()
    // collectAsStateWithLifecycle stops collecting while the tab is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    val recording by vm.recording.collectAsStateWithLifecycle()
    // Every new value reruns the rebuild effect below.
    val version by vm.ownershipVersion.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // The controller is remembered, so the click and camera callbacks registered once stay
    // attached to the same object.
    val controller = remember { MapController() }
    var styleJson by remember { mutableStateOf<String?>(null) }
    var styleMissing by remember { mutableStateOf(false) }
    // This becomes true only through MapLibreView's onReady, and it gates every effect that
    // touches layers.
    var ready by remember { mutableStateOf(false) }
    var showLayers by remember { mutableStateOf(false) }
    var chooseWorld by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    // This is held as a MutableState rather than a delegate so PuckCollector can write it. It is
    // read only inside the my-location click lambda, so new fixes never cause recomposition.
    val lastPuck = remember { mutableStateOf<Pair<Double, Double>?>(null) }

    // Rebuilds the bbox-filtered ownership and heat features for what the camera shows.
    fun refresh() {
        // When the controller gives no bounds, nothing is rebuilt.
        val b = controller.visibleBounds() ?: return
        // The coroutine runs in the composition's scope, so a rebuild still in progress is
        // cancelled when the tab leaves composition.
        scope.launch {
            // Bounds are passed in the order south, west, north, east.
            controller.setData(MapLayers.SRC_OWNERSHIP, vm.buildOwnership(b.latitudeSouth, b.longitudeWest, b.latitudeNorth, b.longitudeEast))
            // This reads vm.state.value rather than the captured state, so the camera-idle
            // callback registered only once still sees the current heat toggle. With heat off, the
            // old heat data stays in place but its layer is hidden.
            if (vm.state.value.layers.heat) {
                controller.setData(MapLayers.SRC_HEAT, vm.buildHeat(b.latitudeSouth, b.longitudeWest, b.latitudeNorth, b.longitudeEast))
            }
        }
    }

    // This runs each time the tab enters composition. A null style shows the offline text over an
    // empty map.
    LaunchedEffect(Unit) {
        styleJson = MapStyle.load(context, cities)
        styleMissing = styleJson == null
    }
    // Ownership is synced again every time the tab is shown.
    LaunchedEffect(Unit) { vm.sync() }
    // The key is the remembered controller, so the callbacks are set once per composition.
    LaunchedEffect(controller) {
        controller.setOnCameraIdle { refresh() }
        // The tapped coordinates are turned into a cell id, which becomes the selection and opens
        // the inspector.
        controller.setOnClick { latLng, _ -> vm.selectCell(vm.cellAt(latLng.latitude, latLng.longitude)) }
    }

    // Ownership or heat changed, or a toggle: rebuild, and apply the layer visibility again.
    LaunchedEffect(version, state.layers, ready) {
        // Before the style loads the layers do not exist, so nothing is applied. The ready key
        // reruns this effect once it flips to true.
        if (!ready) return@LaunchedEffect
        val l = state.layers
        controller.setLayerVisible(MapLayers.L_DISTRICTS_FILL, l.district)
        controller.setLayerVisible(MapLayers.L_DISTRICTS_LINE, l.district)
        controller.setLayerVisible(MapLayers.L_ARENAS_FILL, l.arenas)
        controller.setLayerVisible(MapLayers.L_ARENAS_LINE, l.arenas)
        controller.setLayerVisible(MapLayers.L_HEAT, l.heat)
        // The refresh comes after the visibility changes, so a newly shown heat layer is filled
        // right away.
        refresh()
    }
    // District and arena features take no bounds, so the whole set is replaced whenever the city
    // changes.
    LaunchedEffect(state.city) {
        controller.setData(MapLayers.SRC_DISTRICTS, vm.districtFeatures())
        controller.setData(MapLayers.SRC_ARENAS, vm.arenaFeatures())
    }
    // A cell asked for from outside (a link) is selected and centred once the map is ready.
    LaunchedEffect(focusH3, ready) {
        // Because both values are keys, a focus cell passed in before the style loads is applied
        // as soon as ready turns true.
        if (focusH3 == null || !ready) return@LaunchedEffect
        vm.selectCell(focusH3)
        val c = vm.cellCenter(focusH3)
        // The map centres on the cell's centre at zoom 15.
        controller.moveTo(c.lat, c.lon, 15.0)
    }
    val selected = state.selectedCell
    // The key is the cell id, so a new selection object for the same cell does not redraw.
    // Clearing the selection writes MapGeo.empty, which removes the outline.
    LaunchedEffect(selected?.h3) {
        controller.setData(MapLayers.SRC_FOCUS, selected?.let { vm.cellPolygon(it.h3) } ?: MapGeo.empty)
    }
    // The puck follows the device while the tab is shown, when location may be read.
    LaunchedEffect(ready) {
        // Permission is checked only when ready changes. collect suspends for as long as the
        // effect lives and stops when the tab leaves composition; fixes are asked for every 5,000
        // ms.
        if (ready && Permissions.hasAnyLocation(context)) {
            LocationSources.create(context).updates(intervalMs = 5_000L).collect(PuckCollector(controller, lastPuck))
        }
    }

    Box(Modifier.fillMaxSize()) {
        // onReady sets ready, which starts the layer, focus and puck effects above.
        MapLibreView(controller, styleJson, Modifier.fillMaxSize(), onReady = { ready = true })
        if (styleMissing) {
            Text(stringResource(R.string.map_style_offline), Modifier.align(Alignment.Center), color = Muted)
        }

        Column(Modifier.statusBarsPadding().padding(12.dp).fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the chip of the world already shown does nothing, so only a real switch
                // reaches the view model.
                World.entries.forEach { w ->
                    FilterChip(
                        selected = state.world == w,
                        onClick = { if (state.world != w) vm.setWorld(w) },
                        label = { Text(stringResource(if (w == World.FOOT) R.string.map_world_foot else R.string.map_world_bike)) },
                    )
                }
                Spacer(Modifier.weight(1f))
                // The same button opens and closes the layers panel.
                IconButton(onClick = { showLayers = !showLayers }, content = iconLayers)
                // Until the first fix is stored, lastPuck is null and the tap does nothing.
                IconButton(onClick = { lastPuck.value?.let { (lat, lon) -> controller.moveTo(lat, lon) } }, content = iconMyLocation)
            }
            if (showLayers) {
                Column(Modifier.background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(8.dp)) {
                    // Toggles go through the view model. The changed state.layers then reruns the
                    // visibility effect.
                    LayerToggle(R.string.map_layer_mine, state.layers.mine) { vm.setLayers(mine = it) }
                    LayerToggle(R.string.map_layer_district, state.layers.district) { vm.setLayers(district = it) }
                    LayerToggle(R.string.map_layer_arenas, state.layers.arenas) { vm.setLayers(arenas = it) }
                    LayerToggle(R.string.map_layer_heat, state.layers.heat) { vm.setLayers(heat = it) }
                }
            }
            when {
                // The order sets priority: progress first, then the error, then the empty notice,
                // then the count. A sync in progress hides an earlier error.
                state.syncing -> {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = Primary)
                    Text(stringResource(R.string.map_syncing), color = Muted, style = MaterialTheme.typography.bodySmall)
                }
                // The trailing lambda is ErrorBanner's onRetry. There is no onDismiss, so the
                // banner stays until a sync succeeds.
                state.syncError != null -> ErrorBanner(stringResource(R.string.map_sync_error)) { vm.sync() }
                state.totalCells == 0 -> Text(stringResource(R.string.map_empty_ownership), color = Muted, style = MaterialTheme.typography.bodySmall)
                else -> Text(stringResource(R.string.map_cells_mine_count, state.mineCount), color = Primary, style = MaterialTheme.typography.bodySmall)
            }
        }

        Column(Modifier.align(Alignment.BottomCenter).padding(12.dp).fillMaxWidth()) {
            // The inspector sits above the start or recording control, with an 8dp gap.
            if (selected != null) {
                // Closing clears the view model's selection and also tells the caller, so it can
                // drop its own selection.
                CellInspector(vm, selected, state, onReport = { reporting = true }) {
                    vm.clearSelection()
                    onClearSelection()
                }
                Spacer(Modifier.height(8.dp))
            }
            // While a recording runs, the start button is replaced. Passing null opens the running
            // recording without choosing a world.
            if (recording.running) {
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.map_recording_banner), Modifier.weight(1f), color = Primary)
                    TextButton(onClick = { onStartRecording(null) }) { Text(stringResource(R.string.map_open_recording)) }
                }
            } else {
                PrimaryButton(stringResource(R.string.map_start), onClick = { chooseWorld = true })
            }
        }
    }

    // Each world row closes the dialog and starts recording with that world's wire value.
    if (chooseWorld) {
        AlertDialog(
            onDismissRequest = { chooseWorld = false },
            title = { Text(stringResource(R.string.rec_choose_world_title)) },
            text = {
                Column {
                    World.entries.forEach { w ->
                        Column(Modifier.fillMaxWidth().clickable { chooseWorld = false; onStartRecording(w.wire) }.padding(vertical = 8.dp)) {
                            Text(stringResource(if (w == World.FOOT) R.string.map_world_foot else R.string.map_world_bike), style = MaterialTheme.typography.titleMedium)
                            Text(stringResource(if (w == World.FOOT) R.string.rec_world_foot_body else R.string.rec_world_bike_body), color = Muted)
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { chooseWorld = false }, content = textCancel) },
        )
    }
    // The dialog is shown only while a cell is selected, so clearing the selection also hides it.
    // Sending closes the dialog before the report goes to the view model.
    if (reporting && selected != null) ReportDialog(onDismiss = { reporting = false }) { reason, comment ->
        reporting = false
        vm.report(reason, comment)
    }
}

/**
 * The row and the checkbox both toggle. The row passes the negation of the current value.
 */
@Composable
private fun LayerToggle(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(stringResource(label))
    }
}

/** Owner, strength, district, arena, dates and history of the selected cell; report and close. */
@Composable
private fun CellInspector(
    vm: MapViewModel,
    sel: MapViewModel.CellSelection,
    state: MapViewModel.State,
    onReport: () -> Unit,
    onClose: () -> Unit,
) {
    // While the request runs, info is null and the cached ownership row supplies the owner,
    // strength and district.
    val info = sel.info
    // Until the server answers, the cached row of the ownership stream stands in.
    val ownerId = info?.owner?.id ?: sel.cached?.ownerId
    // Neutral is shown only when no owner is known and nothing is loading. While loading with no
    // cached owner, the line stays empty. For example, a cached owner equal to userId shows the
    // "mine" text before the server answers.
    val owner = when {
        ownerId == null && !sel.loading -> stringResource(R.string.cell_neutral)
        ownerId != null && ownerId == state.userId -> stringResource(R.string.cell_mine)
        else -> info?.owner?.nickname ?: ownerId.orEmpty()
    }
    // The 360dp cap with its own scroll keeps a long history from covering the map. The background
    // is applied outside the scroll, so it does not move with the content.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 360.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.cell_title), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onClose) { Text(stringResource(R.string.common_close)) }
        }
        Text(sel.h3, color = Muted, style = MaterialTheme.typography.bodySmall)
        if (sel.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Primary)
        // An error is shown only when there is no info. A failed refresh over data already loaded
        // stays silent.
        if (sel.error != null && info == null) Text(errorMessage(sel.error), color = Danger)
        Row2(R.string.cell_owner, owner)
        (info?.strength ?: sel.cached?.strength)?.let { Row2(R.string.cell_strength, it.toString()) }
        (info?.district?.nameOrSelf() ?: vm.districtName(sel.cached?.ownerDistrictId))?.let { Row2(R.string.cell_district, it) }
        // The arena, the dates and the history come only from the server's answer; they have no
        // cached fallback.
        info?.arena?.nameOrSelf()?.let { Row2(R.string.cell_arena, it) }
        info?.capturedAt?.let { Row2(R.string.cell_captured_at, Format.iso(it)) }
        info?.protectedUntil?.let { Row2(R.string.cell_protected_until, Format.iso(it)) }
        if (info != null) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.cell_history), style = MaterialTheme.typography.titleSmall)
            // With no events, a muted line is shown in place of the list.
            if (info.events.isEmpty()) Text(stringResource(R.string.cell_history_empty), color = Muted)
            // The actor and date are joined with " · ". An event without an actor shows only its
            // date.
            info.events.forEach { e ->
                Row2(eventLabel(e), listOfNotNull(e.actor?.nickname, Format.iso(e.at)).joinToString(" · "))
            }
        }
        // Once state.reportSent is true, the report button is replaced with a confirmation.
        if (state.reportSent) {
            Text(stringResource(R.string.report_sent), color = Primary)
        } else {
            TextButton(onClick = onReport, content = textCellReport)
        }
    }
}

/**
 * This overload resolves the string resource and then defers to the String version.
 */
@Composable
private fun Row2(label: Int, value: String) = Row2(stringResource(label), value)

@Composable
private fun Row2(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f), color = Muted)
        Text(value)
    }
}

/**
 * Kinds not listed here are shown as the raw kind string.
 */
@Composable
private fun eventLabel(e: CellEventDto): String = when (e.kind) {
    "capture_neutral" -> stringResource(R.string.cell_event_capture_neutral)
    "capture_steal" -> stringResource(R.string.cell_event_capture_steal)
    "decay" -> stringResource(R.string.cell_event_decay)
    "hit" -> stringResource(R.string.cell_event_hit)
    "neutralize" -> stringResource(R.string.cell_event_neutralize)
    "reinforce" -> stringResource(R.string.cell_event_reinforce)
    "reset" -> stringResource(R.string.cell_event_reset)
    "revoke" -> stringResource(R.string.cell_event_revoke)
    else -> e.kind
}

/** The report of a cell: a reason and an optional comment. */
@Composable
private fun ReportDialog(onDismiss: () -> Unit, onSend: (reason: String, comment: String?) -> Unit) {
    // The first element of each pair is the value sent with the report; the second is the label
    // shown.
    val reasons = listOf(
        "spoofing" to R.string.report_reason_spoofing,
        "vehicle" to R.string.report_reason_vehicle,
        "abuse" to R.string.report_reason_abuse,
        "other" to R.string.report_reason_other,
    )
    // The state lives only while the dialog is in composition, so each new dialog starts again at
    // the first reason with an empty comment.
    var reason by remember { mutableStateOf(reasons.first().first) }
    var comment by remember { mutableStateOf("") }
    // The comment is passed as typed, so an untouched field sends an empty string rather than
    // null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = textReportTitle,
        text = {
            Column {
                reasons.forEach { (wire, label) ->
                    Row(Modifier.fillMaxWidth().clickable { reason = wire }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = reason == wire, onClick = { reason = wire })
                        Text(stringResource(label))
                    }
                }
                OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = textReportCommentHint)
            }
        },
        confirmButton = { TextButton(onClick = { onSend(reason, comment) }, content = textReportSend) },
        dismissButton = { TextButton(onClick = onDismiss, content = textCancel) },
    )
}

// Shared composable content lambdas for the map tab's buttons, icons and report dialog.
/**
 * Held as vals so each recomposition gets the same lambda instance, and a slot parameter
 * compares equal when nothing changed.
 */
private val iconLayers: @Composable () -> Unit = { Icon(painterResource(id = R.drawable.ic_layers), contentDescription = stringResource(id = R.string.map_layers)) }
private val iconMyLocation: @Composable () -> Unit = { Icon(painterResource(id = R.drawable.ic_my_location), contentDescription = stringResource(id = R.string.map_my_location)) }
/**
 * The RowScope receiver lets this go straight into a button's content slot. Report actions use
 * the danger colour, while cancel stays white.
 */
private val textCellReport: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.cell_report), color = Danger) }
/**
 * Plain () -> Unit lambdas fit slots without a RowScope receiver, such as a dialog title or a text
 * field's label.
 */
private val textReportTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.report_title)) }
private val textReportCommentHint: @Composable () -> Unit = { Text(text = stringResource(R.string.report_comment_hint)) }
private val textReportSend: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.report_send), color = Danger) }
private val textCancel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.common_cancel), color = Color.White) }
