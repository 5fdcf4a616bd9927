/*
 * Ranks two players on the leaderboard tab against the StandIn server and checks how scope
 * changes, overlapping loads and a failed load are handled. twoPlayers signs in the weaker player
 * first, then the stronger one, so the stronger one is the signed-in user whose view is shown. One
 * test wraps a copy of the HTTP client to delay the district board, which exercises the ordering
 * between two quick taps. Koin is started per test and stopped afterwards.
 */
package ai.dalvetor.runwars.ui.leaderboard

import ai.dalvetor.runwars.data.api.PatchMeRequest
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.data.repo.LeaderboardRepository
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.ScreensTesting
import ai.dalvetor.runwars.ui.ScreensTesting.waitFor
import ai.dalvetor.runwars.ui.ScreensTesting.waitForText
import ai.dalvetor.runwars.ui.theme.RunWarsTheme
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.atomic.AtomicBoolean

/** The leaderboard against the stand-in server: two players ranked by the points of their runs. */
@RunWith(RobolectricTestRunner::class)
// A phone's width: on the default 320 dp the four chips do not fit in their row.
@Config(qualifiers = "w392dp-h850dp")
class LeaderboardTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The host activity rule wraps the compose rule, so it is set up before the compose activity
     * starts and torn down after it closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ScreensTesting.hostActivity()).around(compose)
    private lateinit var koin: Koin

    @Before fun setUp() { koin = ScreensTesting.startApp() }

    @After fun tearDown() = stopKoin()

    /** [strong] closes a loop in the north-west district; [weak] walks a short line and lives in the north-east. */
    private fun twoPlayers(strong: String, weak: String) {
        StandIn.signIn("$weak@example.org")
        ScreensTesting.run(koin, 54.645, 39.765, 150.0 to 90.0)
        // Moves the weak player's home district to d-ne, which keeps them off the district board
        // used in the first test.
        runBlocking { koin.get<ProfileRepository>().patch(PatchMeRequest(homeDistrictId = "d-ne")) }
        StandIn.signIn("$strong@example.org")
        ScreensTesting.run(koin, 54.640, 39.750, *ScreensTesting.square(300.0))
    }

    private fun show(vm: LeaderboardViewModel) = compose.setContent { RunWarsTheme { LeaderboardTab(vm) } }

    /**
     * Vertical position in the root; a smaller y is higher on screen, which is how the ranking
     * order is checked.
     */
    private fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun ranksTwoPlayersByPointsAndSwitchingScopeReloads() {
        twoPlayers("lbstrong", "lbweak")

        show(koin.get())

        compose.waitForText("lbweak")
        // The player with more points is listed above the other.
        assertTrue(y("lbstrong") < y("lbweak"))
        compose.onNodeWithText("You: #", substring = true).assertExists()
        compose.onNodeWithText("District").performClick()
        // Switching to District reloads the board; the weak player, whose home is another
        // district, disappears from it.
        compose.waitFor { compose.onAllNodesWithText("lbweak").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("lbstrong").assertExists()
    }

    @Test
    fun aQuickSecondTapKeepsTheNewerBoard() {
        twoPlayers("lbquick", "lbslow")
        // The district board answers late; the city board asked for after it answers at once.
        val districtDone = AtomicBoolean(false)
        // config {} builds a separate client with the same setup, so the interceptor below affects
        // only the view model built by hand and not the Koin client used elsewhere.
        val client = koin.get<HttpClient>().config {}
        // Only requests with scope=district are held back by 3 s. The finally block sets
        // districtDone even if the call fails or is cancelled, so the wait below cannot hang.
        client.plugin(HttpSend).intercept { request ->
            if (request.url.parameters["scope"] != "district") return@intercept execute(request)
            // Off the main looper, whose clock stands still under Robolectric.
            try { withContext(Dispatchers.IO) { delay(3_000) }; execute(request) } finally { districtDone.set(true) }
        }
        // The view model gets the intercepted client; its other two dependencies come from Koin.
        show(LeaderboardViewModel(LeaderboardRepository(RunWarsApi(client)), koin.get(), koin.get()))
        compose.waitForText("lbslow")

        compose.onNodeWithText("District").performClick()
        // The city tap comes right after the district tap, so the city answer arrives first and
        // the district answer lands later.
        compose.onNodeWithText("City").performClick()

        compose.waitFor { districtDone.get() }
        // The weak player is on the city board and not the district one, so seeing them after the
        // late district answer proves the newer board was kept.
        compose.onNodeWithText("lbslow").assertExists()
    }

    @Test
    fun aFailedLoadShowsRetryWhichLoadsAgain() {
        // With no signed-in user, the first load fails and the tab offers Retry.
        show(koin.get()) // not signed in: the server refuses
        compose.waitForText("Retry")

        StandIn.signIn("lbretry@example.org")
        // Signing in between the failure and the tap lets Retry succeed with the same view model.
        compose.onNodeWithText("Retry").performClick()

        // The new user has no runs, so a successful load shows the unranked message rather than a
        // rank.
        compose.waitForText("You're not ranked yet")
    }
}
