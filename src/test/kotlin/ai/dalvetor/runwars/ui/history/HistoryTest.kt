/*
 * Opens the history screen after a run has been finished but is still being processed by the
 * StandIn server. Entering the screen must fetch the server's result, cache a summary with its
 * captured cells, and list the run. Tapping the row must report the run's id through onOpen. Koin
 * is started per test by ScreensTesting.startApp and stopped afterwards.
 */
package ai.dalvetor.runwars.ui.history

import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.ScreensTesting
import ai.dalvetor.runwars.ui.ScreensTesting.waitForText
import ai.dalvetor.runwars.ui.theme.RunWarsTheme
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** History against the stand-in server: a finished run, still processing, is fetched on entering and listed. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ScreensTesting.hostActivity()).around(compose)
    private lateinit var koin: Koin

    @Before fun setUp() { koin = ScreensTesting.startApp() }

    @After fun tearDown() = stopKoin()

    @Test
    fun listsAFinishedRunWithItsCapturedCells() {
        StandIn.signIn("history@example.org")
        // One run of a 300 m square starting from these coordinates, finished; its id is used to
        // look the run up later.
        val id = ScreensTesting.run(koin, 54.615, 39.712, *ScreensTesting.square(300.0))
        val repo = koin.get<ActivityRepository>()
        // The run is still "processing" before the screen opens, so any result shown afterwards
        // must have come from the fetch on entry.
        assertEquals("processing", runBlocking { repo.byId(id)!!.status })
        var opened: String? = null

        compose.setContent { RunWarsTheme { HistoryScreen(onOpen = { opened = it }, onBack = {}) } }

        // Entering the screen fetches the server's result of the processing run.
        compose.waitForText("Counted")
        // Reads the count from the summary the screen cached, so the label below is checked
        // against the same number.
        val cells = runBlocking { repo.cachedSummary(repo.byId(id)!!)!!.captures!!.total }
        assertTrue(cells > 0)
        // The row's label is built from that total, e.g. 12 cells shows as "12 cells".
        compose.onNodeWithText("$cells cells").assertExists()
        compose.onNodeWithText("Counted").performClick()
        // Clicking the row passes the run's id to onOpen unchanged.
        assertEquals(id, opened)
    }
}
