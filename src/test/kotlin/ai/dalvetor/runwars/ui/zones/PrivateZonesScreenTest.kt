/*
 * Shows PrivateZonesScreen on its own at a fixed w392dp-h850dp configuration and drives it through
 * the loaded map. Each map click makes a draft zone, the add button saves it, and the list, the
 * map's rw-zones features and ProfileRepository are checked to agree. After five zones a direct
 * repository call must be refused with status 409. Deleting one brings the add button back, and
 * Done calls onDone.
 */
package ai.dalvetor.runwars.ui.zones

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.api.ApiException
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.features
import ai.dalvetor.runwars.ui.ScreensTesting
import ai.dalvetor.runwars.ui.loadedMap
import ai.dalvetor.runwars.ui.settleUntil
import ai.dalvetor.runwars.ui.shows
import ai.dalvetor.runwars.ui.theme.RunWarsTheme
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Private zones: added from map taps, listed and drawn, at most five, deleted; against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w392dp-h850dp")
class PrivateZonesScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ScreensTesting.hostActivity()).around(compose)

    private lateinit var koin: Koin
    /**
     * Strings come from the activity's resources, formatted with the same arguments the screen
     * uses, so expected texts match whatever locale it runs in.
     */
    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    @Before fun setUp() { koin = ScreensTesting.startApp() }

    @After fun tearDown() = stopKoin()

    @Test
    fun zonesAddedByMapTapsAreListedAndDrawnASixthIsRefusedAndDeleteRemovesOne() {
        StandIn.signIn("zones@example.org")
        var done = false
        compose.setContent { RunWarsTheme { PrivateZonesScreen(onboarding = false, onDone = { done = true }) } }
        // Map clicks need a loaded map, so nothing is tapped until loadedMap returns one.
        compose.settleUntil { loadedMap(compose.activity) != null }
        val map = loadedMap(compose.activity)!!

        for (n in 1..5) {
            // Each tap lands 0.002 degrees of latitude further north than the one before, so no
            // two zones share a centre. The click runs on the UI thread, as map calls need.
            compose.runOnUiThread { map.click(LatLng(54.62 + n * 0.002, 39.72)) }
            compose.settleUntil { compose.shows(hasText(str(R.string.zones_add_here))) }
            // The draft is drawn before it is saved.
            assertEquals(n, map.features("rw-zones").size)
            compose.onNodeWithText(str(R.string.zones_add_here)).performClick()
            // The list line for zone n, with 300 as its second argument, shows once the save has
            // gone through.
            compose.settleUntil { compose.shows(hasText(str(R.string.zones_item, n, 300))) }
        }
        compose.settleUntil { map.features("rw-zones").size == 5 }
        // After saving, every drawn feature carries a non-empty id property.
        assertTrue(map.features("rw-zones").all { it.getStringProperty("id").isNotEmpty() })

        // At five the add button gives way to the limit notice, and the server refuses a sixth.
        assertTrue(compose.shows(hasText(str(R.string.zones_limit))))
        assertFalse(compose.shows(hasText(str(R.string.zones_add))))
        // runCatching keeps the refusal as a failed result. A null or any other exception then
        // fails at the cast on the next line.
        val refused = runCatching { runBlocking { koin.get<ProfileRepository>().addPrivateZone(54.6, 39.7, 300) } }
        assertEquals(409, (refused.exceptionOrNull() as ApiException).status)

        // The first Delete in the list is pressed. The wait is on the line numbered 5 going away,
        // which the test expects whichever zone is removed.
        compose.onAllNodesWithText(str(R.string.common_delete))[0].performClick()
        compose.settleUntil { !compose.shows(hasText(str(R.string.zones_item, 5, 300))) }
        // The server, queried directly, holds four zones, not just the screen.
        assertEquals(4, runBlocking { koin.get<ProfileRepository>().privateZones() }.size)
        assertEquals(4, map.features("rw-zones").size)
        assertTrue(compose.shows(hasText(str(R.string.zones_add))))

        compose.onNodeWithText(str(R.string.common_done)).performClick()
        // performClick waits for the UI to be idle, so onDone has run by this assertion.
        assertTrue(done)
    }
}
