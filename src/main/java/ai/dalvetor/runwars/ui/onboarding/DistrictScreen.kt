/*
 * Lets the user pick a home district by tapping either a polygon on a city map or a named chip,
 * and both routes call the view model's selectDistrict. On entry it starts the district load and
 * the map style load. An effect rebuilds the polygon layer from the view model state whenever the
 * districts, the selection or map readiness change. The first run after the map is ready also fits
 * the camera to the city's bounding box. The confirm button passes onNext to saveDistrict as its
 * completion callback.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.ui.common.ErrorBanner
import ai.dalvetor.runwars.ui.common.PrimaryButton
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.common.errorMessage
import ai.dalvetor.runwars.ui.map.MapController
import ai.dalvetor.runwars.ui.map.MapGeo
import ai.dalvetor.runwars.ui.map.MapLibreView
import ai.dalvetor.runwars.ui.map.MapStyle
import ai.dalvetor.runwars.ui.theme.districtColor
import ai.dalvetor.runwars.ui.theme.Muted
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import org.maplibre.android.geometry.LatLngBounds

/**
 * District picker: tappable district polygons on a map of the city
 * + named chips for the same districts.
 */
@Composable
fun DistrictScreen(onNext: () -> Unit) {
    val vm = onboardingViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val repo = koinInject<CityRepository>()
    val mapController = remember { MapController() }
    // Stays null until MapStyle.load returns, and MapLibreView receives that null in the meantime.
    var styleJson by remember { mutableStateOf<String?>(null) }
    var mapReady by remember { mutableStateOf(false) }
    // Ensures the camera is fitted only once, so later selection changes redraw the polygons
    // without moving the camera again.
    var fitted by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once while the screen stays in composition: it calls loadDistricts
    // first, then loads the style.
    LaunchedEffect(Unit) {
        vm.loadDistricts()
        styleJson = MapStyle.load(context, repo)
    }

    // Push the district polygons when districts or the selection change, and again once the map is ready.
    val districts = state.districts
    LaunchedEffect(districts, state.selectedDistrictId, mapReady) {
        // mapNotNull drops any district whose GeoJSON fromServerGeoJson turns into null. The "id"
        // property set here is what the click handler reads back. The selected district is filled
        // at 0.45 opacity and every other district at 0.15.
        val features = state.districts.mapNotNull { d ->
            MapGeo.fromServerGeoJson(
                d.geojson,
                mapOf(
                    "id" to d.id,
                    "name" to d.name,
                    "color" to MapGeo.hex(districtColor(d.color, d.name)),
                    "opacity" to if (d.id == state.selectedDistrictId) 0.45 else 0.15,
                ),
            )
        }
        // This runs even before the map is ready, and because mapReady is a key the same data is
        // pushed again once onReady fires.
        mapController.setData("rw-districts", MapGeo.collection(features))
        if (mapReady && !fitted) {
            // With bbox [minLon, minLat, maxLon, maxLat], the call receives b[3]=maxLat,
            // b[2]=maxLon, b[1]=minLat, b[0]=minLon. If the city is null, fitted stays false, so a
            // later run of this effect can still fit.
            state.city?.bboxArray?.let { b ->
                mapController.fitBounds(
                    LatLngBounds.from(b[3], b[2], b[1], b[0]), // [minLon, minLat, maxLon, maxLat]
                    40,
                )
                fitted = true
            }
        }
    }
    // The controller is remembered, so this key is stable and the click handler is registered
    // once. A tap that hits no feature, or a feature without an "id" property, is ignored.
    LaunchedEffect(mapController) {
        mapController.setOnClick { _, feature ->
            val id = feature?.getStringProperty("id")
            if (id != null) vm.selectDistrict(id)
        }
    }

    // This is null when nothing is selected or when the selected id is not in the current list,
    // and it drives the button's label and enabled state.
    val chosen = districts.firstOrNull { it.id == state.selectedDistrictId }

    RwScreen(title = stringResource(R.string.onb_district_title), scrollable = false) {
        Text(
            stringResource(R.string.onb_district_body),
            color = Muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))

        // weight(1f) gives the map whatever height the non-scrolling screen has left after the
        // text, the chips and the button.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            MapLibreView(
                controller = mapController,
                styleJson = styleJson,
                modifier = Modifier.fillMaxSize(),
                onReady = { mapReady = true },
            )
        }

        Spacer(Modifier.height(12.dp))

        // No districts for a known city: offer a reload.
        if (state.districts.isEmpty() && state.city != null) {
            ErrorBanner(
                message = stringResource(R.string.onb_district_load_error),
                onRetry = vm::loadDistricts,
            )
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.districts.forEach { d ->
                val color = districtColor(d.color, d.name)
                FilterChip(
                    selected = d.id == state.selectedDistrictId,
                    onClick = { vm.selectDistrict(d.id) },
                    label = { Text(d.name) },
                    leadingIcon = {
                        Box(Modifier.size(10.dp).background(color, CircleShape))
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        selectedLabelColor = MaterialTheme.colorScheme.onSurface,
                    ),
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        // A city that failed to load (none held) is loaded again; other errors are only cleared.
        state.error?.let {
            ErrorBanner(
                message = errorMessage(it),
                onRetry = if (state.city == null) vm::loadDistricts else vm::clearError,
            )
        }
        // onNext is never called directly; it runs only if saveDistrict invokes onDone. The button
        // stays disabled until chosen is non-null.
        PrimaryButton(
            text = if (chosen != null) {
                stringResource(R.string.onb_district_confirm, chosen.name)
            } else {
                stringResource(R.string.onb_district_pick_hint)
            },
            onClick = { vm.saveDistrict(onDone = onNext) },
            enabled = chosen != null,
            loading = state.loading,
        )
        Spacer(Modifier.height(8.dp))
    }
}
