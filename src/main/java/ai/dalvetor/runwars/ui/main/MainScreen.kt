/*
 * Builds the app's main screen: a Compose Scaffold with a bottom navigation bar that switches
 * among a map tab, a leaderboard tab and a profile tab. The selected tab is a saveable string that
 * the bar items write and a when block reads to pick the content. The three view models come from
 * Koin and are created whether or not their tab is shown. The profile view model's unread count
 * feeds a badge on the profile item, and the navigation callbacks are passed straight through to
 * the tabs.
 */
package ai.dalvetor.runwars.ui.main

import ai.dalvetor.runwars.ui.leaderboard.LeaderboardTab
import ai.dalvetor.runwars.ui.leaderboard.LeaderboardViewModel
import ai.dalvetor.runwars.ui.map.MapTab
import ai.dalvetor.runwars.ui.map.MapViewModel
import ai.dalvetor.runwars.ui.profile.ProfileTab
import ai.dalvetor.runwars.ui.profile.ProfileViewModel
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.Surface2
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun MainScreen(
    initialTab: String,
    focusH3: String?,
    onStartRecording: (String?) -> Unit,
    onOpenActivity: (String) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenInbox: () -> Unit,
    onOpenZones: () -> Unit,
) {
    // Keying rememberSaveable on initialTab keeps the chosen tab across recomposition and
    // saved-state restore, but resets it whenever the caller passes a different initialTab.
    var tab by rememberSaveable(initialTab) { mutableStateOf(initialTab) }
    // All three view models are fetched here rather than inside their tabs, so switching tabs
    // neither recreates them nor loses their state.
    val mapVm: MapViewModel = koinViewModel()
    val lbVm: LeaderboardViewModel = koinViewModel()
    val profileVm: ProfileViewModel = koinViewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED; the value
    // drives the profile badge.
    val unread by profileVm.unread.collectAsStateWithLifecycle()

    // One color set is shared by all three items, so selected and unselected styling stays
    // consistent across the bar.
    val itemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = Primary,
        selectedTextColor = Primary,
        indicatorColor = Surface2,
        unselectedIconColor = Muted,
        unselectedTextColor = Muted,
    )

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                NavigationBarItem(
                    selected = tab == "map", onClick = { tab = "map" },
                    icon = { Icon(Icons.Filled.Map, null) },
                    label = { Text("РљР°СЂС‚Р°") }, colors = itemColors,
                )
                NavigationBarItem(
                    selected = tab == "leaderboard", onClick = { tab = "leaderboard" },
                    icon = { Icon(Icons.Filled.MilitaryTech, null) },
                    label = { Text("Р РµР№С‚РёРЅРі") }, colors = itemColors,
                )
                NavigationBarItem(
                    selected = tab == "profile", onClick = { tab = "profile" },
                    icon = {
                        BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                            Icon(Icons.Filled.AccountCircle, null)
                        }
                    },
                    label = { Text("РџСЂРѕС„РёР»СЊ") }, colors = itemColors,
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(bottom = inner.calculateBottomPadding())) {
            // Any tab value other than "map" or "leaderboard" falls to the profile tab, so an
            // unrecognised initialTab shows the profile while no bar item is marked selected.
            when (tab) {
                "map" -> MapTab(
                    vm = mapVm,
                    focusH3 = focusH3,
                    onStartRecording = { onStartRecording(it) },
                    onClearSelection = { mapVm.clearSelection() },
                )
                "leaderboard" -> LeaderboardTab(lbVm)
                else -> ProfileTab(
                    vm = profileVm,
                    onOpenHistory = onOpenHistory,
                    onOpenSettings = onOpenSettings,
                    onOpenDiagnostics = onOpenDiagnostics,
                    onOpenInbox = onOpenInbox,
                    onOpenZones = onOpenZones,
                    onOpenActivity = onOpenActivity,
                )
            }
        }
    }
}
