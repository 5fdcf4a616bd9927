/*
 * Renders the notification inbox as a Compose screen driven by InboxViewModel. The view model's
 * items flow is collected as state, and each emission rebuilds the screen. The rebuilt screen
 * chooses whether the top bar shows a mark-all-read action, and whether the body is an empty state
 * or a lazy list of rows. An item counts as unread exactly when its readAt is null, which drives
 * the action's visibility, the row background and the dot colour. Taps go to the view model first;
 * navigation happens only through the onOpenDeepLink callback.
 */
package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.common.EmptyState
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.Surface2
import ai.dalvetor.runwars.util.Format
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

/** Inbox of notifications; tapping one marks it read and opens its deep link. */
@Composable
fun InboxScreen(onBack: () -> Unit, onOpenDeepLink: (String) -> Unit) {
    val vm = koinViewModel<InboxViewModel>()
    // Collection pauses while the lifecycle is below STARTED, so updates made off-screen appear on
    // return.
    val items by vm.items.collectAsStateWithLifecycle()
    RwScreen(
        title = stringResource(R.string.prof_inbox),
        onBack = onBack,
        actions = {
            if (items.any { it.readAt == null }) {
                // Shown only while some item has a null readAt; once the flow emits a list with
                // every item read, the button disappears.
                TextButton(onClick = vm::markAllRead) { Text(stringResource(R.string.prof_mark_all_read), color = Primary) }
            }
        },
        false,
        PaddingValues(0.dp),
    ) {
        // An empty list shows EmptyState alone; no LazyColumn is built.
        if (items.isEmpty()) {
            EmptyState(stringResource(R.string.prof_inbox_empty))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            ) {
                // Rows are keyed by id, so ids must be unique or LazyColumn throws. A tap calls
                // markRead before following the deep link, so an item with no deeplink is still
                // marked read.
                items(items, key = { it.id }) { n ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (n.readAt == null) Surface2 else
                                MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
                            .clickable { vm.markRead(n); n.deeplink?.let(onOpenDeepLink) }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This dot is Primary for unread items and Muted for read ones.
                        Box(Modifier.size(8.dp)
                            .background(if (n.readAt == null) Primary else Muted, CircleShape))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // A null title falls back to the kind string, so every row has a
                            // heading.
                            Text(n.title ?: n.kind, style = MaterialTheme.typography.titleSmall)
                            // A null body adds no Text at all, leaving no blank line.
                            n.body?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Muted) }
                            Text(Format.dateTime(n.createdAt),
                                style = MaterialTheme.typography.labelSmall, color = Muted)
                        }
                    }
                    // Follows every row, including the last, adding to the list's 8dp bottom
                    // padding.
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}
