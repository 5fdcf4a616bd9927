/*
 * Builds the post-run summary screen from a SummaryViewModel state that holds an optional server
 * activity, an optional local record, the recorded track and flags for errors, polling timeout and
 * sharing. Each metric prefers the server value, falls back to the local record and then to zero,
 * so numbers show before the server has processed the run. The verdict, captures, reasons, loop
 * list and share buttons come only from the server object. MiniMap draws the track and the server
 * loop polygons once the map view reports it is ready. reasonText turns reason codes into resource
 * strings and leaves unknown codes unchanged.
 */
package ai.dalvetor.runwars.ui.summary

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.api.ActivityDto
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.domain.geo.GeoPoint
import ai.dalvetor.runwars.ui.common.Card
import ai.dalvetor.runwars.ui.common.ErrorBanner
import ai.dalvetor.runwars.ui.common.PrimaryButton
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.common.SecondaryButton
import ai.dalvetor.runwars.ui.common.SectionHeader
import ai.dalvetor.runwars.ui.common.StatTile
import ai.dalvetor.runwars.ui.common.errorMessage
import ai.dalvetor.runwars.ui.map.MapController
import ai.dalvetor.runwars.ui.map.MapGeo
import ai.dalvetor.runwars.ui.map.MapLibreView
import ai.dalvetor.runwars.ui.map.MapStyle
import ai.dalvetor.runwars.ui.theme.Danger
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.Success
import ai.dalvetor.runwars.ui.theme.Warning
import ai.dalvetor.runwars.util.Format
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import org.maplibre.android.geometry.LatLngBounds

/**
 * Итог пробежки.
 *
 * Источник данных: предпочтительно серверный [ActivityDto] (вердикт, причины, захваты);
 * пока сервер не ответил — сводка из локальной записи. На карте — [MapLibreView]
 * через [MapGeo]/[MapController].
 */
@Composable
fun SummaryScreen(
    activityId: String,
    onBack: () -> Unit,
    onOpenMap: () -> Unit,
) {
    // The view model is created with activityId as its parameter, and keyed by it: a link to another
    // run reuses this back stack entry (single-top), which then holds one view model per run.
    val vm: SummaryViewModel = koinViewModel(key = activityId, parameters = { parametersOf(activityId) })
    // The state is re-read on every emission, and collection pauses while the lifecycle is below
    // STARTED, so every section below recomposes from one snapshot.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val repo = koinInject<CityRepository>()
    // The chooser title is resolved here because stringResource is composable and cannot be called
    // inside the share onClick lambdas.
    val chooserTitle = stringResource(R.string.share_chooser_title)
    // Copying remote and local into local vals lets the null checks below smart-cast them.
    val remote = state.remote
    val local = state.local

    RwScreen(title = stringResource(R.string.sum_title), onBack = onBack) {
        // --- вердикт (server-authoritative) ---
        if (remote != null && remote.isProcessed) {
            // The branch order sets priority: a processed remote wins even if an error is set, an
            // error wins over the timeout, and anything else (no remote yet, or a remote that is
            // not processed) shows the spinner.
            VerdictCard(remote)
        } else if (state.error != null) {
            // Retry goes back through vm.load.
            ErrorBanner(errorMessage(state.error), onRetry = vm::load)
        } else if (state.pollingTimedOut) {
            Text(stringResource(R.string.sum_processing_long), color = Muted)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Primary, strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.sum_processing), color = Muted)
            }
        }

        // --- локально-известное, пока сервер думает (не пугаем «неизвестно») ---
        if (local != null && remote == null) {
            Spacer(Modifier.height(12.dp))
            // This block appears only while no server object exists; a null serverId means the run
            // was never accepted for upload, otherwise an upload is pending. Both cases offer a
            // manual retryUpload.
            Text(
                if (local.serverId == null) stringResource(R.string.sum_local_only) else stringResource(R.string.sum_upload_pending),
                color = Warning,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            SecondaryButton(stringResource(R.string.sum_send_now), onClick = vm::retryUpload)
        }

        Spacer(Modifier.height(16.dp))

        // --- метрики ---
        val distanceM = remote?.distanceM ?: local?.distanceM ?: 0.0
        // Each metric falls back on its own, so one row can mix a server distance with a local
        // duration if the server leaves one field null.
        val durationS = remote?.durationS ?: local?.durationS ?: 0L
        // A null server speed is derived from the chosen distance and duration: 5000 m over 1800 s
        // gives 5.0 / 0.5 = 10.0 km/h. A zero duration yields 0.0 instead of dividing by zero.
        val avgKmh = remote?.avgSpeedKmh
            ?: if (durationS > 0) (distanceM / 1000.0) / (durationS / 3600.0) else 0.0
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatTile(
                stringResource(R.string.sum_distance),
                stringResource(R.string.common_km, Format.km(distanceM)),
                Modifier.weight(1f),
            )
            StatTile(
                stringResource(R.string.sum_duration),
                Format.duration(durationS),
                Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatTile(
                stringResource(R.string.sum_avg_speed),
                stringResource(R.string.sum_kmh, Format.kmh(avgKmh)),
                Modifier.weight(1f),
            )
            // Steps use the same remote, then local, then zero chain.
            val steps = remote?.steps ?: local?.steps ?: 0
            StatTile(stringResource(R.string.sum_steps), steps.toString(), Modifier.weight(1f))
        }

        // --- захваты (если сервер их прислал) ---
        remote?.captures?.let { c ->
            SectionHeader(stringResource(R.string.sum_cells_total) + ": " + c.total)
            // The capture tiles show only when the server sent a captures object; stolen cells get
            // the Danger accent, reinforced cells get no accent.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                StatTile(stringResource(R.string.sum_captures_trail), c.trail.toString(), Modifier.weight(1f), accent = Primary)
                StatTile(stringResource(R.string.sum_captures_loop), c.loop.toString(), Modifier.weight(1f), accent = Primary)
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                StatTile(stringResource(R.string.sum_captures_stolen), c.stolen.toString(), Modifier.weight(1f), accent = Danger)
                StatTile(stringResource(R.string.sum_captures_reinforced), c.reinforced.toString(), Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            StatTile(stringResource(R.string.sum_points), c.points.toString(), Modifier.fillMaxWidth(), accent = Primary)
            // With a total of zero the tiles still show their zeros, and a hint is added below
            // them.
            if (c.total == 0) {
                Text(stringResource(R.string.sum_no_captures), modifier = Modifier.padding(top = 8.dp), color = Muted)
            }
        }

        // --- причины (человекочитаемые) ---
        remote?.reasons?.takeIf { it.isNotEmpty() }?.let { reasons ->
            SectionHeader(stringResource(R.string.sum_reasons))
            Card {
                reasons.forEach { r ->
                    val human = r.message ?: reasonText(r.code)
                    Text("• $human", modifier = Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // --- мини-карта / замкнутые петли ---
        val loops = remote?.loops
        // The map needs either a drawable track (two or more points) or server loops. With loops
        // but a one-point track it still shows, and MiniMap then skips fitting the camera.
        if (state.track.size > 1 || !loops.isNullOrEmpty()) {
            SectionHeader(stringResource(R.string.sum_loops))
            MiniMap(track = state.track, remote = remote, cityRepo = repo)
            remote?.loops?.forEach { loop ->
                val areaKm2 = Format.areaKm2(loop.areaM2 ?: 0.0)
                val area = stringResource(R.string.sum_area_km2, areaKm2)
                val text = if (loop.valid) stringResource(R.string.sum_loop_valid, area)
                else stringResource(R.string.sum_loop_invalid, area, loop.rejectReason?.let { reasonText(it) }.orEmpty())
                Text(
                    text,
                    modifier = Modifier.padding(top = 6.dp),
                    color = if (loop.valid) Success else Muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // --- «поделиться»: story и post. Кнопки активны только после подтверждения
        // сервера (есть обработанный remote и серверный id). ---
        SectionHeader(stringResource(R.string.sum_share))
        val serverId = state.serverId
        // Sharing needs a processed server object and a server id; until both exist, both buttons
        // stay disabled.
        val processed = remote != null && remote.isProcessed && serverId != null
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The story button reports progress through its loading flag, while the post
                // button below is disabled while sharing runs.
                PrimaryButton(
                    text = stringResource(R.string.share_format_story),
                    onClick = { vm.share(context, "story", chooserTitle) },
                    enabled = processed,
                    loading = state.sharing,
                )
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                SecondaryButton(
                    text = stringResource(R.string.share_format_post),
                    onClick = { vm.share(context, "post", chooserTitle) },
                    enabled = processed && !state.sharing,
                )
            }
        }
        // The progress text and the failure text depend on separate flags, so both can appear
        // together if the state sets both.
        if (state.sharing) {
            Text(
                stringResource(R.string.sum_share_preparing),
                modifier = Modifier.padding(top = 8.dp),
                color = Muted,
            )
        }
        if (state.shareError) {
            Text(
                stringResource(R.string.sum_share_failed),
                modifier = Modifier.padding(top = 8.dp),
                color = Danger,
            )
        }

        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onOpenMap, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.sum_open_map), color = MaterialTheme.colorScheme.secondary)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Shows the server's judgement as a colored headline with an optional trust line. The verdict
 * falls back to status, and a value outside the known set is shown raw in Muted; for example, a
 * null verdict with status "pending" displays "pending".
 */
@Composable
private fun VerdictCard(dto: ActivityDto) {
    val verdict = dto.verdict ?: dto.status
    val (label, color) = when (verdict) {
        "validated", "valid" -> stringResource(R.string.sum_verdict_valid) to Success
        "suspicious" -> stringResource(R.string.sum_verdict_suspicious) to Warning
        "rejected" -> stringResource(R.string.sum_verdict_rejected) to Danger
        "quarantined" -> stringResource(R.string.sum_verdict_quarantined) to Warning
        else -> dto.status to Muted
    }
    Card {
        Text(label, color = color, style = MaterialTheme.typography.headlineMedium)
        // The trust line appears only when the server sent a trust value, which is formatted into
        // the resource string.
        dto.trust?.let {
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.sum_trust, it), color = Muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Мини-карта: трек поверх серверных полигонов петель. */
@Composable
private fun MiniMap(track: List<GeoPoint>, remote: ActivityDto?, cityRepo: CityRepository) {
    val context = LocalContext.current
    // The controller is kept across recompositions so the map view and the data effect below work
    // on the same instance.
    val controller = remember { MapController() }
    // A null style until loading finishes; MapLibreView receives it as it is.
    var styleJson by remember { mutableStateOf<String?>(null) }
    var ready by remember { mutableStateOf(false) }

    // Keyed on Unit, the style loads once while MiniMap stays in the composition.
    LaunchedEffect(Unit) { styleJson = MapStyle.load(context, cityRepo) }

    // The effect restarts when readiness, the track or the server object changes; it does nothing
    // until onReady has set ready, so data is never pushed to a map that is not ready.
    LaunchedEffect(ready, track, remote) {
        if (!ready) return@LaunchedEffect
        controller.setTrack(track)
        // mapNotNull drops loops whose GeoJSON yields nothing. Valid loops get a stronger fill
        // (opacity 0.35) than rejected ones (0.15), each with its own color.
        val areas = remote?.loops?.mapNotNull {
            MapGeo.fromServerGeoJson(
                it.geojson,
                mapOf("color" to if (it.valid) "#B6FF3B" else "#FF3D7F", "opacity" to if (it.valid) 0.35 else 0.15),
            )
        } ?: emptyList()
        // The "rw-preview" source is set on every run of the effect, and an empty collection is
        // passed when there are no loops.
        controller.setData("rw-preview", MapGeo.collection(areas))
        if (track.size > 1) {
            // North/south and east/west are the extreme latitudes and longitudes of the track,
            // which gives its bounding box.
            val n = track.maxOf { it.lat }; val s = track.minOf { it.lat }
            val e = track.maxOf { it.lon }; val w = track.minOf { it.lon }
            // A box with no area (for example a track running due north, where e equals w) is not
            // fitted. Arguments follow LatLngBounds.from(north, east, south, west) with 60 px
            // padding.
            if (n > s && e > w) controller.fitBounds(LatLngBounds.from(n, e, s, w), paddingPx = 60)
        }
    }
    Box(
        Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.TopStart,
    ) {
        // onReady sets ready, which restarts the data effect above.
        MapLibreView(controller = controller, styleJson = styleJson, modifier = Modifier.fillMaxSize(), onReady = { ready = true })
    }
}

/** Код причины → строка из ресурсов. Неизвестный код возвращается как есть. */
@Composable
fun reasonText(code: String): String = when (code) {
    "perfect_accuracy" -> stringResource(R.string.reason_perfect_accuracy)
    "cadence_mismatch" -> stringResource(R.string.reason_cadence_mismatch)
    "outside_city" -> stringResource(R.string.reason_outside_city)
    "loop_too_large" -> stringResource(R.string.reason_loop_too_large)
    "teleport" -> stringResource(R.string.reason_teleport)
    "world_mismatch" -> stringResource(R.string.reason_world_mismatch)
    "loop_needle" -> stringResource(R.string.reason_loop_needle)
    "daily_limit" -> stringResource(R.string.reason_daily_limit)
    "mock_location" -> stringResource(R.string.reason_mock_location)
    "backdated_upload" -> stringResource(R.string.reason_backdated_upload)
    "no_attestation" -> stringResource(R.string.reason_no_attestation)
    "loop_too_thin" -> stringResource(R.string.reason_loop_too_thin)
    "rooted_device" -> stringResource(R.string.reason_rooted_device)
    "duplicate_track" -> stringResource(R.string.reason_duplicate_track)
    "excluded_zone" -> stringResource(R.string.reason_excluded_zone)
    "clock_skew" -> stringResource(R.string.reason_clock_skew)
    "loop_gap_too_large" -> stringResource(R.string.reason_loop_gap_too_large)
    "speed_exceeded" -> stringResource(R.string.reason_speed_exceeded)
    else -> code
}
