/*
 * Shows the history screen: activity entities come from a view model resolved through Koin, a
 * refresh runs once on entry, and the screen renders either an empty-state message or a lazy list
 * of tappable cards. Each card shows the start time, a colored status label from statusLabel, the
 * world type, distance, duration and, when the view model supplies one, a pluralized captured-cell
 * count. Tapping a card passes that activity's id to onOpen.
 */
package ai.dalvetor.runwars.ui.history

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.db.ActivityEntity
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.ui.common.EmptyState
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.theme.Danger
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.Success
import ai.dalvetor.runwars.ui.theme.Warning
import ai.dalvetor.runwars.util.Format
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

/**
 * Lists the locally stored activities. Each row also shows how many cells
 * it captured, when known; tapping one opens it.
 */
@Composable
fun HistoryScreen(onOpen: (String) -> Unit, onBack: () -> Unit) {
    val vm = koinViewModel<HistoryViewModel>()
    // Collection pauses while the lifecycle is below STARTED, so the list only updates while the
    // screen is visible.
    val activities by vm.items.collectAsStateWithLifecycle()
    // The Unit key makes the refresh run once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    RwScreen(
        title = stringResource(R.string.history_title),
        onBack = onBack,
        scrollable = false,
        contentPadding = PaddingValues(0.dp),
    ) {
        // An empty list replaces the whole list with the message, so no lazy list is built.
        if (activities.isEmpty()) {
            EmptyState(stringResource(R.string.history_empty))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            ) {
                // Keying by id ties each row to its activity across reorders; ids must be unique,
                // because the lazy list rejects duplicate keys. capturesOf is called for each row
                // as it is composed.
                items(activities, key = { it.id }) { a ->
                    HistoryRow(a, vm.capturesOf(a)) { onOpen(a.id) }
                    // The spacer follows every row, the last one included.
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}

/**
 * Takes the capture count separately so that null can mean unknown and hide that part of the line.
 */
@Composable
private fun HistoryRow(a: ActivityEntity, captured: Int?, onClick: () -> Unit) {
    // For "done", an unrecognised or null verdict falls through to the valid label. Any unlisted
    // status is shown as failed if lastError is set and as done otherwise, both in Muted.
    val (label, color) = statusLabel(a)
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the date all spare width, so the status label sits at the right
            // edge.
            Text(Format.dateTime(a.startedAt), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(label, style = MaterialTheme.typography.labelMedium, color = color)
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Any world other than FOOT, including whatever fromWire returns for an unknown value,
            // gets the bike label.
            Text(
                stringResource(if (World.fromWire(a.world) == World.FOOT) R.string.map_world_foot else R.string.map_world_bike),
                style = MaterialTheme.typography.bodySmall,
                color = Muted,
            )
            Text(" · ", color = Muted)
            Text(
                stringResource(R.string.common_km, Format.km(a.distanceM)),
                style = MaterialTheme.typography.bodySmall,
                color = Muted,
            )
            Text(" · ", color = Muted)
            Text(Format.duration(a.durationS), style = MaterialTheme.typography.bodySmall, color = Muted)
            // A count of zero is still shown; only null hides it.
            if (captured != null) {
                Text(" · ", color = Muted)
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                Text(
                    pluralStringResource(R.plurals.cells_count, captured, captured),
                    style = MaterialTheme.typography.bodySmall,
                    color = Primary,
                )
            }
        }
    }
}

/** One-line status label and its color for a history row. */
@Composable
private fun statusLabel(a: ActivityEntity): Pair<String, Color> = when (a.status) {
    "done" -> when (a.verdict) {
        "suspicious" -> stringResource(R.string.sum_verdict_suspicious) to Warning
        "rejected" -> stringResource(R.string.sum_verdict_rejected) to Danger
        "quarantined" -> stringResource(R.string.sum_verdict_quarantined) to Warning
        else -> stringResource(R.string.sum_verdict_valid) to Success
    }
    "recording" -> stringResource(R.string.status_recording) to Danger
    "processing" -> stringResource(R.string.status_processing) to Warning
    "finishing" -> stringResource(R.string.status_finishing) to Warning
    else -> (a.lastError?.let { stringResource(R.string.status_failed) } ?: stringResource(R.string.status_done)) to Muted
}
