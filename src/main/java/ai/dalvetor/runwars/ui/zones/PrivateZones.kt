/*
 * Shows a map-based editor for private zones, with the list of saved zones below it. A map tap or
 * a one-off location fix sets a draft point in PrivateZonesViewModel, and the slider sets the
 * radius. The view model's state drives the map layer, the list, the add and delete buttons and
 * the error banner. Pushing data to the map and moving its camera both wait for the `ready` flag
 * that MapLibreView sets through onReady. The `onboarding` flag switches the title, the back
 * action and the label of the final button.
 */
package ai.dalvetor.runwars.ui.zones

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.api.PrivateZoneDto
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.location.LocationSources
import ai.dalvetor.runwars.ui.common.ErrorBanner
import ai.dalvetor.runwars.ui.common.PrimaryButton
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.common.SecondaryButton
import ai.dalvetor.runwars.ui.common.errorMessage
import ai.dalvetor.runwars.ui.common.Permissions
import ai.dalvetor.runwars.ui.map.MapController
import ai.dalvetor.runwars.ui.map.MapLibreView
import ai.dalvetor.runwars.ui.map.MapStyle
import ai.dalvetor.runwars.ui.theme.Danger
import ai.dalvetor.runwars.ui.theme.Muted

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun PrivateZonesScreen(onboarding: Boolean, onDone: () -> Unit) {
    val model: PrivateZonesViewModel = koinViewModel()
    val s by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val repo: CityRepository = koinInject()
    val scope = rememberCoroutineScope()
    val controller = remember { MapController() }
    // Null until MapStyle.load finishes, so MapLibreView is first composed with no style JSON.
    var style by remember { mutableStateOf<String?>(null) }
    // Set only by MapLibreView's onReady; both map effects below check it and list it as a key, so
    // they rerun once the map becomes ready.
    var ready by remember { mutableStateOf(false) }

    // The result is ignored, so after the user grants access, useMyLocation must be triggered
    // again before a fix is fetched.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    LaunchedEffect(Unit) { style = MapStyle.load(context, repo) }
    // Tap the map to drop a pin and edit the draft zone.
    LaunchedEffect(controller) { controller.setOnClick { latLng, _ -> model.setDraft(latLng.latitude, latLng.longitude) } }
    // Re-push the zone features on any relevant change once the map is ready.
    LaunchedEffect(s.zones, s.draftLat, s.draftLon, s.radius, ready) {
        // The features are rebuilt from the view model on every rerun, so zone, draft or radius
        // edits made before the map was ready are pushed in one call once it is.
        if (ready) controller.setData("rw-zones", model.features())
    }
    // Center on the draft pin once the user places it.
    LaunchedEffect(s.draftLat, ready) {
        // Copied into locals so the null checks smart-cast to non-null for moveTo.
        val lat = s.draftLat; val lon = s.draftLon
        if (lat != null && lon != null && ready) controller.moveTo(lat, lon, zoom = 14.5)
    }

    fun useMyLocation() {
        // Without any location permission this call only asks for it and returns.
        if (!Permissions.hasAnyLocation(context)) { permLauncher.launch(Permissions.locationPermissions); return }
        scope.launch {
            // Takes the first update from a source polled every 1 000 ms and gives up after 15 000
            // ms; on timeout `fix` is null and the draft is left as it was.
            val fix = withTimeoutOrNull(15_000) { LocationSources.create(context).updates(intervalMs = 1_000).first() }
            if (fix != null) model.setDraft(fix.latitude, fix.longitude)
        }
    }

    // During onboarding no back handler is passed, so leaving goes through the bottom button's
    // onDone.
    RwScreen(
        title = stringResource(if (onboarding) R.string.onb_zones_title else R.string.set_private_zones),
        onBack = if (onboarding) null else onDone,
        scrollable = false,
    ) {
        Text(stringResource(R.string.onb_zones_body), color = Muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))

        // weight(1f) gives the map whatever height the other children leave.
        Box(
            Modifier.fillMaxWidth().weight(1f)
                .clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface),
        ) {
            MapLibreView(controller, styleJson = style, modifier = Modifier.fillMaxSize(), onReady = { ready = true })
            Text(
                stringResource(R.string.zones_tap_hint),
                Modifier.align(Alignment.TopCenter).padding(8.dp)
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(8.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.zones_radius, s.radius), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { useMyLocation() }, content = zonesUseLocationLabel)
        }
        // The range 100 to 1000 with 17 steps gives 19 stops 50 m apart; the handler also rounds
        // down to a multiple of 50, for example 437.5 becomes 8.75, then 8, then 400.
        Slider(
            value = s.radius.toFloat(), valueRange = 100f..1000f, steps = 17,
            onValueChange = { model.setRadius(((it / 50f).toInt()) * 50) },
        )
        s.error?.let { ErrorBanner(errorMessage(it), onRetry = model::load) }
        // Once five or more zones exist, the add button is replaced by the limit text. Otherwise
        // the button adds a zone at the draft if there is one, or fetches a location to set the
        // draft, so a second tap is then needed to add it.
        if (s.zones.size >= 5) Text(stringResource(R.string.zones_limit), color = Muted, style = MaterialTheme.typography.bodySmall)
        else SecondaryButton(
            stringResource(if (s.hasDraft) R.string.zones_add_here else R.string.zones_add),
            { if (s.hasDraft) model.add() else useMyLocation() },
            enabled = !s.saving,
        )
        Spacer(Modifier.height(8.dp))
        // Rows are numbered from 1 in list order.
        if (s.zones.isEmpty()) {
            Text(stringResource(R.string.zones_empty), color = Muted, style = MaterialTheme.typography.bodySmall)
        } else s.zones.forEachIndexed { i, z -> ZoneRow(i + 1, z, model) }

        Spacer(Modifier.height(8.dp))
        PrimaryButton(stringResource(if (onboarding) R.string.common_continue else R.string.common_done), onDone)
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun ZoneRow(idx: Int, z: PrivateZoneDto, model: PrivateZonesViewModel) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.zones_item, idx, z.radiusM), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        z.id?.let { id -> TextButton(onClick = { model.delete(id) }, content = commonDeleteLabel) }
    }
}

/**
 * Kept at top level so TextButton receives the same content lambda on each recomposition.
 */
internal val zonesUseLocationLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.zones_use_location),
        color = MaterialTheme.colorScheme.secondary,
    )
}

/**
 * Delete label drawn in the Danger color, used as TextButton content in ZoneRow.
 */
internal val commonDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.common_delete),
        color = Danger,
    )
}
