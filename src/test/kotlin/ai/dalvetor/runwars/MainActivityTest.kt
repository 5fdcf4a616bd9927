/*
 * Launches MainActivity through ActivityScenario against StandIn's server and drives the Compose
 * UI. The tests cover cold starts, deep links, links arriving before sign-in or onboarding ends,
 * recreation, a refused refresh and recording events. Each test first starts StandIn and clears
 * the stored session. Afterwards it closes the scenario and stops Koin, so the next test builds a
 * fresh graph. Helpers poll with settleUntil instead of asserting at once, because navigation and
 * session changes settle asynchronously. Tabs are found by their Tab role in the unmerged tree,
 * indexed 0 map, 1 leaderboard, 2 profile.
 */
package ai.dalvetor.runwars

import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.domain.capture.H3Index
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.service.RecordingEvent
import ai.dalvetor.runwars.service.RecordingStateHolder
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.settleUntil
import ai.dalvetor.runwars.ui.shows
import ai.dalvetor.runwars.util.Format
import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as the program starts it: RunWarsApp, MainActivity with its intent, AppRoot's routes and links. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule, because the activity comes from ActivityScenario rather than from the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Resolved on every use, because tearDown stops Koin and the next setUp starts it again.
     */
    private val koin get() = GlobalContext.get()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    @Before fun setUp() {
        StandIn.start()
        // Every test therefore begins signed out; tests that need a user sign in themselves.
        runBlocking { koin.get<SessionStore>().clearSession() }
    }

    @After fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    /** A cold start from the launcher, or from a tapped link. */
    private fun launch(link: String? = null) {
        // Only one scenario exists at a time: the previous activity is closed before the next cold
        // start.
        scenario?.close()
        val intent = Intent(app, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        scenario = ActivityScenario.launch(intent)
    }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun waitFor(matcher: SemanticsMatcher) = compose.settleUntil { compose.shows(matcher) }
    private fun waitFor(text: String) = waitFor(hasText(text))
    private fun waitGone(text: String) = compose.settleUntil { !compose.shows(hasText(text)) }
    /**
     * The scroll is tried and its failure ignored, since a node outside a scrolling container
     * cannot be scrolled to.
     */
    private fun click(matcher: SemanticsMatcher) = compose.onNode(matcher).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * A run recorded on this phone and not sent yet, so the server's map stays as other tests left it. Made off the
     * main thread, which an open screen's own session edit may need meanwhile.
     */
    private fun localRun(durationS: Long): String {
        val runs = koin.get<ActivityRepository>()
        // The run is built on IO while settleUntil keeps pumping the UI until the job completes.
        // runBlocking then only collects the finished result. The run gets 2100 m and the given
        // duration.
        val run = CoroutineScope(Dispatchers.IO).async {
            runs.createLocal(World.FOOT).id.also { runs.updateStats(it, 2100.0, durationS, 0, 0, 2, System.currentTimeMillis()) }
        }
        compose.settleUntil { run.isCompleted }
        return runBlocking { run.await() }
    }

    /** Waits until the bottom bar shows tab [i] (map, leaderboard, profile) selected. */
    private fun waitForTab(i: Int) = compose.settleUntil {
        // Passing atLeastOneRootRequired = false makes the check return false instead of throwing
        // while no window exists yet.
        compose.onAllNodes(tab, useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false)
            .getOrNull(i)?.config?.getOrNull(SemanticsProperties.Selected) == true
    }

    private fun selectTab(i: Int) {
        // The click alone is not enough: waitForTab confirms the selection before the test moves
        // on.
        compose.onAllNodes(tab, useUnmergedTree = true)[i].performClick()
        waitForTab(i)
    }

    @Test
    fun coldStartLandsOnWelcomeWithoutASessionAndOnTheMapTabWithAReadyOne() {
        // Without a session the welcome screen shows. After signIn, a fresh launch lands on the
        // map tab.
        launch()
        waitFor(s(R.string.onb_welcome_title))

        StandIn.signIn("cold.start@example.org")
        launch()
        waitForTab(0)
        waitFor(s(R.string.map_start))
    }

    @Test
    fun deepLinksOpenTheirScreens() {
        StandIn.signIn("links@example.org")
        // The run is created before the link is built, so the summary finds it locally and shows
        // 754 s as Format.duration renders it.
        launch("runwars://activity/${localRun(durationS = 754)}")
        waitFor(s(R.string.sum_title))
        waitFor(Format.duration(754))
        // A link to a second run while the first run's summary is open shows the second run.
        val second = Intent(Intent.ACTION_VIEW, Uri.parse("runwars://activity/${localRun(durationS = 1312)}"))
        lateinit var launched: Intent
        // The launching intent is saved first, because callActivityOnNewIntent hands the second
        // link to the running activity and replaces it.
        scenario!!.onActivity { launched = it.intent; InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, second) }
        waitFor(Format.duration(1312))
        // ActivityScenario knows its activity by the launching intent, which onNewIntent replaced.
        scenario!!.onActivity { it.intent = launched }

        // The map tab, with that cell selected; closing the cell's card stays on the map.
        val cell = koin.get<H3Index>().latLngToCell(54.640, 39.712, 10)
        launch("runwars://map?h3=$cell")
        waitForTab(0)
        // The cell id appears as text on the selected cell's card.
        waitFor(cell)
        click(hasText(s(R.string.common_close)))
        waitGone(cell)
        // The recording screen's no-GPS text must not appear after closing the card.
        assertFalse(compose.shows(hasText(s(R.string.rec_gps_none))))
        waitForTab(0)

        launch("runwars://battle")
        waitForTab(1)

        launch("runwars://recording")
        waitFor(s(R.string.rec_gps_none))

        // An https share link ends on the map tab with its start button showing.
        launch("https://game.example/a/share-token-1")
        waitForTab(0)
        waitFor(s(R.string.map_start))
    }

    @Test
    fun aLinkThatArrivesBeforeTheSessionIsReadyIsHandledOnceItIs() {
        // Launched signed out: the link is held while the welcome screen shows, and signing in
        // alone lets it open the leaderboard tab.
        launch("runwars://battle")
        waitFor(s(R.string.onb_welcome_title))

        StandIn.signIn("link.waits@example.org")
        waitForTab(1)

        // Onboarding's last step still open: the link waits until Permissions' Finish, then wins.
        runBlocking { koin.get<SessionStore>().setOnboardingDone(false) }
        launch("runwars://battle")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        waitFor(s(R.string.perm_finish))
        click(hasText(s(R.string.perm_finish)))
        waitForTab(1)
    }

    @Test
    fun aLaunchLinkIsNotHandledAgainWhenTheActivityIsRecreated() {
        StandIn.signIn("recreate@example.org")
        launch("runwars://battle")
        waitForTab(1)
        selectTab(0)

        // After recreation the map tab stays selected; the launch link to the leaderboard is not
        // applied a second time.
        scenario!!.recreate()
        waitFor(s(R.string.map_start))
        waitForTab(0)
    }

    @Test
    fun aRefusedTokenRefreshSendsTheUserToSignInWithAnEmptyBackStack() {
        StandIn.signIn("refused@example.org")
        // Every session is revoked: the map's first load is refused, and so is the token's refresh.
        StandIn.server.game.revokeSessions()
        launch()

        waitFor(s(R.string.auth_email_title))
        // Back on the sign-in screen finishes the activity, which shows that nothing is left
        // beneath it.
        var closed = false
        scenario!!.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            closed = it.isFinishing
        }
        assertTrue(closed)
    }

    @Test
    fun recordingEventsOpenTheRunsSummaryAboveMainOrReturnToMain() {
        StandIn.signIn("events@example.org")
        val run = localRun(durationS = 754)
        val events = koin.get<RecordingStateHolder>()
        launch("runwars://recording")
        waitFor(s(R.string.rec_gps_none))

        // Cancelled returns to the map tab. Finished with auto = false opens that run's summary,
        // and back from it lands on the map tab again.
        events.emit(RecordingEvent.Cancelled(run))
        waitForTab(0)
        events.emit(RecordingEvent.Finished(run, auto = false))
        waitFor(s(R.string.sum_title))
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForTab(0)
    }

    @Test
    fun tabsSwitchAndProfileScreensOpenAndComeBack() {
        StandIn.signIn("tabs@example.org")
        launch()
        waitForTab(0)
        selectTab(1)
        waitFor(s(R.string.lb_title))
        selectTab(2)
        val profile = s(R.string.prof_history)
        waitFor(profile)

        val back = hasContentDescription(s(R.string.common_back))
        // Each entry opens its screen in place of the profile. Back then returns to the profile,
        // and the test checks that the screen is gone.
        for ((entry, screen) in listOf(
            hasContentDescription(s(R.string.prof_settings)) to s(R.string.set_title),
            hasText(s(R.string.prof_history)) to s(R.string.history_title),
            hasContentDescription(s(R.string.prof_inbox)) to s(R.string.prof_inbox),
            hasText(s(R.string.set_private_zones)) to s(R.string.zones_tap_hint),
            hasContentDescription(s(R.string.prof_diagnostics)) to s(R.string.diag_title),
        )) {
            click(entry)
            waitFor(screen)
            waitGone(profile)
            click(back)
            waitFor(profile)
            waitGone(screen)
        }
        selectTab(0)
        waitFor(s(R.string.map_start))
    }
}
