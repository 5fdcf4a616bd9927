/*
 * Builds the profile screen from a view model's two flows: one state object with user, session,
 * missions, achievements, feed and error, and a separate unread count. Everything is drawn in one
 * scrolling column in a fixed order: header, error banner, career tiles, titles, missions,
 * achievements, feed, then two navigation buttons. Navigation is handed back through the callback
 * parameters; the only call back into the view model is load, from the error banner's retry. The
 * private helpers below turn loose server data into display text: CareerGrid reads numbers from a
 * JSON map, MissionRow works out completion and progress, and feedTitle maps event kinds to
 * strings.
 */
package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.api.MissionDto
import ai.dalvetor.runwars.data.api.UserDto
import ai.dalvetor.runwars.data.api.nameOrSelf
import ai.dalvetor.runwars.data.api.str
import ai.dalvetor.runwars.ui.common.Card
import ai.dalvetor.runwars.ui.common.ErrorBanner
import ai.dalvetor.runwars.ui.common.SectionHeader
import ai.dalvetor.runwars.ui.common.SecondaryButton
import ai.dalvetor.runwars.ui.common.StatTile
import ai.dalvetor.runwars.ui.common.errorMessage
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.Secondary
import ai.dalvetor.runwars.ui.theme.Surface2
import ai.dalvetor.runwars.util.Format
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

@Composable
fun ProfileTab(
    vm: ProfileViewModel,
    onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenInbox: () -> Unit,
    onOpenZones: () -> Unit,
    onOpenActivity: (String) -> Unit,
) {
    // Both flows are collected with the lifecycle, so collection pauses while the screen is below
    // the started state. Because unread comes from its own flow, the inbox badge recomposes
    // independently of the main state.
    val state by vm.state.collectAsStateWithLifecycle()
    val unread by vm.unread.collectAsStateWithLifecycle()
    // Each header field reads user first and falls back to session, so the header can still show a
    // name and avatar while user is null.
    val user = state.user
    val session = state.session

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        // ── Шапка: аватар, имя, округ, кнопки ──────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(56.dp).clip(CircleShape).background(Surface2),
                contentAlignment = Alignment.Center,
            ) {
                // Uses an avatar URL from user, else from session; with neither, the circle shows
                // one uppercased letter of the nickname instead.
                val avatar = user?.avatarUrl ?: session?.avatarUrl
                if (avatar != null) {
                    AsyncImage(avatar, contentDescription = null, modifier = Modifier.size(56.dp))
                } else {
                    // Shows "?" only when both nicknames are null. A nickname of "runner" shows
                    // "R", but an empty nickname shows nothing, because take(1) on an empty string
                    // returns an empty string.
                    Text(
                        (user?.nickname ?: session?.nickname ?: "?").take(1).uppercase(),
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // If neither source has a nickname, orEmpty makes the name line blank rather than
                // null.
                Text(user?.nickname ?: session?.nickname.orEmpty(), style = MaterialTheme.typography.headlineSmall)
                // The district name is formatted into a resource string; a null district switches
                // to the separate no-district text.
                Text(
                    state.districtName?.let { stringResource(R.string.prof_district, it) }
                        ?: stringResource(R.string.prof_no_district),
                    color = Muted, style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onOpenInbox) {
                // The badge is drawn only for a positive count, so zero or a negative value shows
                // a plain bell.
                BadgedBox(badge = { if (unread > 0) Badge { Text(unread.toString()) } }) {
                    Icon(painterResource(R.drawable.ic_notifications), stringResource(R.string.prof_inbox))
                }
            }
            IconButton(onClick = onOpenDiagnostics) {
                Icon(painterResource(R.drawable.ic_bug), stringResource(R.string.prof_diagnostics))
            }
            IconButton(onClick = onOpenSettings) {
                Icon(painterResource(R.drawable.ic_settings), stringResource(R.string.prof_settings))
            }
        }

        // The banner appears only while state.error is set, and it does not replace the sections
        // below, which keep rendering whatever data the state still holds.
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            ErrorBanner(errorMessage(it), onRetry = vm::load)
        }

        // ── Карьера ────────────────────────────────────────────────────
        SectionHeader(stringResource(R.string.prof_career))
        CareerGrid(user)

        // ── Звания ─────────────────────────────────────────────────────
        SectionHeader(stringResource(R.string.prof_titles))
        // A null user, null titles, or titles whose nameOrSelf gives null all end up with fewer or
        // no names; an empty result shows the placeholder text instead of chips.
        val titleNames = user?.titles?.mapNotNull { it.nameOrSelf() }.orEmpty()
        if (titleNames.isEmpty()) {
            Text(stringResource(R.string.prof_titles_empty), color = Muted, style = MaterialTheme.typography.bodyMedium)
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (t in titleNames) {
                    Text(
                        t,
                        color = Primary, style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .background(Surface2, RoundedCornerShape(20.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }

        // ── Миссии ─────────────────────────────────────────────────────
        SectionHeader(stringResource(R.string.prof_missions))
        val mis = state.missions
        // The placeholder appears when missions are null or both lists are empty. Otherwise daily
        // rows come first with no heading, and the weekly heading is added only when weekly has
        // entries.
        if (mis == null || (mis.daily.isEmpty() && mis.weekly.isEmpty())) {
            Text(stringResource(R.string.prof_missions_empty), color = Muted, style = MaterialTheme.typography.bodyMedium)
        } else {
            // The streak line is hidden at zero, and the count is passed both as the plural
            // selector and as the format argument.
            if (mis.streakDays > 0) {
                Text(
                    pluralStringResource(R.plurals.streak_days, mis.streakDays, mis.streakDays),
                    color = Secondary, style = MaterialTheme.typography.labelLarge,
                )
            }
            for (m in mis.daily) MissionRow(m)
            if (mis.weekly.isNotEmpty()) {
                Text(
                    stringResource(R.string.prof_missions_weekly),
                    color = Muted, style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 8.dp),
                )
                for (m in mis.weekly) MissionRow(m)
            }
        }

        // ── Достижения ─────────────────────────────────────────────────
        SectionHeader(stringResource(R.string.prof_achievements))
        val ach = state.achievements
        // Unlocked achievements are listed before locked ones in the same flow row. A blank title
        // falls back to the code.
        if (ach == null || (ach.unlocked.isEmpty() && ach.locked.isEmpty())) {
            Text(stringResource(R.string.prof_achievements_empty), color = Muted, style = MaterialTheme.typography.bodyMedium)
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (a in ach.unlocked) {
                    AchievementChip(
                        title = a.title.ifBlank { a.code },
                        unlocked = true,
                        subtitle = Format.isoDate(a.unlockedAt),
                    )
                }
                for (a in ach.locked) {
                    AchievementChip(
                        title = a.title.ifBlank { a.code },
                        unlocked = false,
                        subtitle = a.hint ?: stringResource(R.string.prof_locked),
                    )
                }
            }
        }

        // ── Лента событий ──────────────────────────────────────────────
        SectionHeader(stringResource(R.string.prof_feed))
        if (state.feed.isEmpty()) {
            Text(stringResource(R.string.prof_feed_empty), color = Muted, style = MaterialTheme.typography.bodyMedium)
        } else {
            // At most the first 20 feed items are rendered.
            for (item in state.feed.take(20)) {
                Card(modifier = Modifier.padding(bottom = 8.dp)) {
                    // The body text uses the first payload key present among text, message and
                    // body; if none is present, the card shows only its title and time.
                    Text(feedTitle(item.kind), style = MaterialTheme.typography.titleSmall)
                    (item.payload.str("text") ?: item.payload.str("message") ?: item.payload.str("body"))
                        ?.let { Text(it, color = Muted, style = MaterialTheme.typography.bodySmall) }
                    Text(Format.iso(item.at), color = Muted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        SecondaryButton(stringResource(R.string.prof_history), onClick = onOpenHistory)
        Spacer(Modifier.height(8.dp))
        SecondaryButton(stringResource(R.string.set_private_zones), onClick = onOpenZones)
        Spacer(Modifier.height(32.dp))
    }
}

// Плитки карьеры из statsCareer; отсутствующие значения показываются нулями, лучший сезон — прочерком.
@Composable
private fun CareerGrid(user: UserDto?) {
    val c = user?.statsCareer
    // Returns a number only when the key holds a JSON primitive whose content parses as a double,
    // so a quoted "12" counts. A nested object, an array, a missing key or a null statsCareer
    // gives null.
    fun num(key: String): Double? = (c?.get(key) as? JsonPrimitive)?.doubleOrNull
    // Prefers distance_m, divided to km, over distance_km. For example, distance_m 12345 gives
    // 12.345, which is multiplied back to 12345.0 when passed to Format.km with 1 as its second
    // argument.
    val distKm = num("distance_m")?.let { it / 1000.0 } ?: num("distance_km")
    // Counts are cut down with toInt, so 12.9 points shows as "12". Explored prefers a percentage,
    // with explored_pct 37.6 giving "37%", before it falls back to a raw cell count.
    val tiles = listOf(
        stringResource(R.string.prof_stat_points) to (num("points")?.toInt()?.toString() ?: "0"),
        stringResource(R.string.prof_stat_distance) to (distKm?.let { Format.km(it * 1000.0, 1) } ?: "0"),
        stringResource(R.string.prof_stat_activities) to (num("activities")?.toInt()?.toString() ?: "0"),
        stringResource(R.string.prof_stat_captures) to (num("captures")?.toInt()?.toString() ?: "0"),
        stringResource(R.string.prof_stat_explored) to (
            num("explored_pct")?.let { "${it.toInt()}%" }
                ?: num("explored_cells")?.let { it.toInt().toString() }
                ?: "0"
            ),
        stringResource(R.string.prof_stat_best_season) to (
            num("best_season_points")?.toInt()?.toString()
                ?: num("best_season")?.toInt()?.toString()
                ?: "—"
            ),
    )
    // The six tiles fall into three rows of two, and weight(1f) gives both tiles in a row equal
    // width.
    for (row in tiles.chunked(2)) {
        Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (t in row) {
                StatTile(t.first, t.second, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun MissionRow(m: MissionDto) {
    // A mission counts as done if its status says so, or if a positive target is reached. Progress
    // 5 of target 5 is done even with another status, while target 0 depends on status alone.
    val done = m.status == "done" || m.status == "completed" || (m.target > 0 && m.progress >= m.target)
    Card(modifier = Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text((m.title.ifBlank { m.kind }), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // Once a mission is done, the reward label is replaced by the done text.
            Text(
                if (done) stringResource(R.string.prof_mission_done)
                else pluralStringResource(R.plurals.reward_points, m.rewardPoints, m.rewardPoints),
                color = Primary, style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(6.dp))
        // The target check keeps a zero target out of the division. Progress 3 of 4 gives 0.75,
        // and 6 of 4 is clamped to 1.0; with target 0 the bar is full only when status marks it
        // done.
        val fraction = when {
            m.target > 0 -> (m.progress / m.target).coerceIn(0.0, 1.0).toFloat()
            done -> 1f
            else -> 0f
        }
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier.fillMaxWidth(),
            color = Primary, trackColor = Surface2,
        )
        Spacer(Modifier.height(4.dp))
        // Both numbers are truncated, so progress 2.7 of target 5 reads as "2" and "5", even
        // though the bar above shows 0.54.
        Text(
            stringResource(R.string.prof_mission_progress, m.progress.toInt().toString(), m.target.toInt().toString()),
            color = Muted, style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun AchievementChip(title: String, unlocked: Boolean, subtitle: String) {
    // Chips have a fixed 150dp width so the flow row wraps them into even columns. Locked chips
    // switch to the surface background and a muted title.
    Column(
        Modifier
            .width(150.dp)
            .background(if (unlocked) Surface2 else MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(title, color = if (unlocked) Primary else Muted, style = MaterialTheme.typography.titleSmall)
        Text(subtitle, color = Muted, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Maps known event kinds to localized titles and shows any other kind string as it is. It is
 * composable only because stringResource must be read inside composition.
 */
@Composable
private fun feedTitle(kind: String): String = when (kind) {
    "district_update" -> stringResource(R.string.feed_district_update)
    "cells_lost" -> stringResource(R.string.feed_cells_lost)
    "mission_done" -> stringResource(R.string.feed_mission_done)
    "revenge_window" -> stringResource(R.string.feed_revenge_window)
    "title" -> stringResource(R.string.feed_title)
    "season_end" -> stringResource(R.string.feed_season_end)
    "cells_gained" -> stringResource(R.string.feed_cells_gained)
    else -> kind
}
