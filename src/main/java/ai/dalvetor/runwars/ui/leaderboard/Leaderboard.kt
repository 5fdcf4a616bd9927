/*
 * Renders the leaderboard tab. It shows a district battle panel with an optional daily points
 * chart, then scope and period filter chips, the viewer's own rank and the ranked player list.
 * LeaderboardTab collects the view model's state and recomposes on each new value. The chips call
 * setScope or setPeriod, and the retry button calls load, so every change comes back through that
 * same state. BattlePanel reads the battle part of the state and passes the response to DailyChart
 * only when there are at least two days of data.
 */
package ai.dalvetor.runwars.ui.leaderboard

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.api.BattleDistrict
import ai.dalvetor.runwars.data.api.BattleResponse
import ai.dalvetor.runwars.data.api.str
import ai.dalvetor.runwars.ui.common.Card
import ai.dalvetor.runwars.ui.common.EmptyState
import ai.dalvetor.runwars.ui.common.ErrorBanner
import ai.dalvetor.runwars.ui.common.LoadingBox
import ai.dalvetor.runwars.ui.common.SectionHeader
import ai.dalvetor.runwars.ui.common.errorMessage
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.Surface2
import ai.dalvetor.runwars.ui.theme.districtColor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil3.compose.AsyncImage

import java.time.Instant
import java.time.temporal.ChronoUnit

@Composable
fun LeaderboardTab(vm: LeaderboardViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // tab does not take updates while it is off screen.
    val state by vm.state.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())
            .statusBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Text(stringResource(R.string.lb_title), style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(12.dp))

        // The battle panel is drawn from its own fields in the state, so it shows regardless of
        // whether the player board has loaded or failed.
        BattlePanel(state)

        SectionHeader(stringResource(R.string.lb_title))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Whether a chip is selected comes only from the literal strings stored in the state,
            // so a chip lights up only after the view model has stored the new value.
            Chip(stringResource(R.string.lb_scope_city), state.scope == "city") { vm.setScope("city") }
            Chip(stringResource(R.string.lb_scope_district), state.scope == "district") { vm.setScope("district") }
            // The weighted spacer takes the free width and pushes the two period chips to the far
            // end of the row.
            Spacer(Modifier.weight(1f))
            Chip(stringResource(R.string.lb_period_season), state.period == "season") { vm.setPeriod("season") }
            Chip(stringResource(R.string.lb_period_career), state.period == "career") { vm.setPeriod("career") }
        }
        Spacer(Modifier.height(12.dp))

        // This is only a hint, and the board section below still renders under it.
        if (state.scope == "district" && state.homeDistrictId == null) {
            Text(stringResource(R.string.lb_no_district), color = Muted, style = MaterialTheme.typography.bodyMedium)
        }

        val board = state.board
        val me = board?.me
        val meRank = me?.rank
        // Both me and its rank must be present for the card to show, and missing points or cells
        // display as 0; a loaded board without them shows the "none" text, and no board shows
        // neither.
        if (me != null && meRank != null) {
            Card {
                Text(
                    stringResource(R.string.lb_me, meRank, me.points ?: 0, me.cellsHeld ?: 0),
                    color = Primary, style = MaterialTheme.typography.titleMedium,
                )
            }
        } else if (board != null) {
            Text(stringResource(R.string.lb_me_none), color = Muted, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))

        // The branch order means loading and error take over the area only while no board is held,
        // so an existing board stays visible during a reload or after a failed refresh.
        when {
            state.loading && board == null -> LoadingBox()
            state.error != null && board == null -> ErrorBanner(errorMessage(state.error), onRetry = vm::load)
            board == null || board.items.isEmpty() -> EmptyState(stringResource(R.string.lb_empty))
            else -> board.items.forEach { entry ->
                val isMe = entry.user.id == state.userId
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (isMe) Surface2 else MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Ranks 1 to 3 are drawn in Primary, and every other rank in Muted.
                    Text(
                        entry.rank.toString(),
                        style = MaterialTheme.typography.headlineSmall,
                        color = if (entry.rank <= 3) Primary else Muted,
                        modifier = Modifier.width(40.dp),
                    )
                    Box(
                        Modifier.size(32.dp).background(Surface2, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        val avatar = entry.user.avatarUrl
                        if (avatar != null) {
                            // The null content description means screen readers get no label for
                            // the avatar.
                            AsyncImage(avatar, null, Modifier.size(32.dp))
                        } else {
                            Text(
                                (entry.user.nickname ?: "?").take(1).uppercase(),
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // When the nickname is null, the first 8 characters of the user id stand
                        // in as the name.
                        Text(entry.user.nickname ?: entry.user.id.take(8), style = MaterialTheme.typography.titleMedium)
                        Text(
                            stringResource(R.string.lb_entry_stats, entry.points, entry.cellsHeld),
                            color = Muted, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Точка цвета района игрока, если район найден в городе.
                    val dot = state.city?.districts?.firstOrNull { it.id == entry.user.districtId }
                        ?.let { district -> districtColor(district.color, district.name) }
                    // No dot is drawn when the city or its districts are null or when no district
                    // has the user's districtId.
                    if (dot != null) {
                        Box(Modifier.size(10.dp).background(dot, CircleShape))
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = Muted,
            selectedContainerColor = Surface2,
            selectedLabelColor = Primary,
        ),
    )
}

/**
 * Соревнование районов текущей битвы: сезон, районы по rank (свой район выделен
 * цветом Primary) и, если есть хотя бы два дня, график очков по дням.
 */
@Composable
private fun BattlePanel(state: LeaderboardViewModel.State) {
    val battle = state.battle
    // A null battle covers both the loading case and the failed case, and the when below tells
    // them apart by battleError.
    Card {
        Text(stringResource(R.string.lb_battle_title), style = MaterialTheme.typography.headlineSmall)
        // Сезон и сколько дней осталось до конца (ends_at − сейчас).
        val season = battle?.season
        // The name is preferred, and the number is used only when the name lookup yields null.
        val title = season.str("name") ?: season.str("number")
        // DAYS.between counts whole days and drops any remainder, so an end 36 hours away gives 1;
        // an unparseable timestamp becomes null through runCatching.
        val daysLeft = season.str("ends_at")?.let { endsAt ->
            runCatching { ChronoUnit.DAYS.between(Instant.now(), Instant.parse(endsAt)) }.getOrNull()
        }
        if (title != null) Text(stringResource(R.string.lb_season, title), color = Muted, style = MaterialTheme.typography.bodySmall)
        // A season that has already ended gives a negative count, and the days-left line is then
        // hidden.
        if (daysLeft != null && daysLeft >= 0) {
            Text(stringResource(R.string.lb_battle_days_left, daysLeft), color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))

        when {
            // Ошибку загрузки битвы показываем мягким примечанием.
            battle == null && state.battleError != null ->
                Text(errorMessage(state.battleError), color = Muted, style = MaterialTheme.typography.bodySmall)
            battle == null -> LoadingBox()
            battle.districts.isEmpty() -> Text(stringResource(R.string.lb_battle_empty), color = Muted)
            else -> {
                // По rank; районы без положительного rank — в конец.
                val sorted = battle.districts.sortedBy { district -> district.rank.takeIf { it > 0 } ?: Int.MAX_VALUE }
                sorted.forEach { entry: BattleDistrict ->
                    val color = districtColor(entry.color, entry.name)
                    val mine = entry.id == state.homeDistrictId
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(12.dp).background(color, CircleShape))
                        Spacer(Modifier.width(10.dp))
                        Text(entry.name, Modifier.weight(1f), color = if (mine) Primary else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                        Column(horizontalAlignment = Alignment.End) {
                            // Each plural resource gets the count twice: once to pick the plural
                            // form and once as the format argument.
                            Text(pluralStringResource(R.plurals.cells_count, entry.cellsHeld, entry.cellsHeld), style = MaterialTheme.typography.labelLarge)
                            Text(
                                pluralStringResource(R.plurals.points_count, entry.points, entry.points) + " · " +
                                    pluralStringResource(R.plurals.players_count, entry.players, entry.players),
                                color = Muted, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // A line needs at least two points, so with fewer daily entries only the district
                // list is shown.
                if (battle.daily.size >= 2) {
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.lb_battle_chart_title), color = Muted, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(6.dp))
                    DailyChart(battle)
                }
            }
        }
    }
}

/** Mini line chart of district points per day, on a Canvas. */
@Composable
private fun DailyChart(battle: BattleResponse) {
    val districts = battle.districts
    val daily = battle.daily
    // Each district is paired with one value per day, and a day with no entry for that district
    // counts as 0. For example, districts A and B with a day of {A: 5} give A 5 and B 0 for that
    // day.
    val series = districts.map { d -> d to daily.map { it.byDistrict[d.id] ?: 0 } }
    // Raising maxY to at least 1 keeps the division below valid when every value is 0.
    val maxY = (series.flatMap { it.second }.maxOrNull() ?: 0).coerceAtLeast(1)
    // Colors are mapped over the same district list in the same order, so colors[si] lines up with
    // series[si].
    val colors = districts.map { d -> districtColor(d.color, d.name) }
    val grid = Surface2
    Canvas(Modifier.fillMaxWidth().height(140.dp)) {
        val w = size.width
        val h = size.height
        // Dividing the width into days minus one steps puts the first day at x = 0 and the last
        // exactly at the right edge.
        val steps = (daily.size - 1).coerceAtLeast(1)
        val dx = w / steps
        // горизонтальные линии сетки
        repeat(3) { i ->
            val y = h - (h * i / 2f)
            drawLine(grid, Offset(0f, y), Offset(w, y), strokeWidth = 1f)
        }
        series.forEachIndexed { si, (_, points) ->
            val path = Path()
            points.forEachIndexed { idx, v ->
                val x = idx * dx
                // Canvas y grows downward, so values are flipped. The scale uses h − 8 so that
                // maxY lands 8 px below the top. For example, with h = 140, v = 5 and maxY = 10, y
                // = 140 − 0.5 × 132 = 74.
                val y = h - (v.toFloat() / maxY) * (h - 8f)
                if (idx == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // Lines are drawn in district order, so where they overlap, later districts cover
            // earlier ones.
            drawPath(path, colors[si], style = Stroke(width = 4f))
        }
    }
}
