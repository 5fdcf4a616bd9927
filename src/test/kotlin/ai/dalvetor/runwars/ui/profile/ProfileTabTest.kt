/*
 * Renders ProfileTab with a ProfileViewModel from Koin and checks, as text nodes, what the server
 * returns after a signed-in run. It also checks that a failed first load recovers through Retry.
 * Each test gets a fresh Koin from ScreensTesting.startApp and stops it afterwards, so no view
 * model or session carries over to the next test.
 */
package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.ScreensTesting
import ai.dalvetor.runwars.ui.ScreensTesting.waitFor
import ai.dalvetor.runwars.ui.ScreensTesting.waitForText
import ai.dalvetor.runwars.ui.theme.RunWarsTheme
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The profile tab against the stand-in server: what a run leads the server to show, and Retry. */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ScreensTesting.hostActivity()).around(compose)
    private lateinit var koin: Koin

    @Before fun setUp() { koin = ScreensTesting.startApp() }

    @After fun tearDown() = stopKoin()

    private fun show() {
        // The view model is resolved before setContent. ProfileTab's six other arguments are empty
        // lambdas, so any navigation they would trigger does nothing here.
        val vm = koin.get<ProfileViewModel>()
        compose.setContent { RunWarsTheme { ProfileTab(vm, {}, {}, {}, {}, {}, {}) } }
    }

    @Test
    fun showsNicknameDistrictMissionsAndTheFeedOfARun() {
        StandIn.signIn("profile.tab@example.org")
        // 3.2 km: the daily 3 km mission is done, which the server tells in the feed and the inbox.
        ScreensTesting.run(koin, 54.640, 39.712, *ScreensTesting.square(795.0))

        show()

        // Only the feed entry is awaited. The texts after it are asserted at once, so they must be
        // on screen by the time the feed entry is.
        compose.waitForText("Mission done: Run 3 km today")
        // The expected nickname is the email's local part without its dot, the same pattern the
        // inbox and settings tests expect.
        compose.onNodeWithText("profiletab").assertExists()
        compose.onNodeWithText("District: Northwest").assertExists()
        compose.onNodeWithText("Run 3 km today").assertExists()
        compose.onNodeWithText("Run 20 km this week").assertExists()
        compose.onNodeWithText("Cells captured").assertExists()
        compose.onNodeWithText("You took", substring = true).assertExists()
        // The title the run earned, and its achievement beside a locked one with its hint.
        compose.onAllNodesWithText("First run").assertCountEquals(2)
        compose.onNodeWithText("Run 10 km in total").assertExists()
        // The inbox icon carries the unread count of the synced notification.
        compose.waitFor {
            // Content description and count must sit on the same node, which is why the two
            // matchers are joined with and rather than checked apart.
            compose.onAllNodes(hasContentDescription("Inbox") and hasText("1")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aFailedLoadShowsRetryWhichLoadsAgain() {
        show() // not signed in: the server refuses
        compose.waitForText("Retry")

        // Signing in only after the failure means the load started by Retry is the one that
        // succeeds.
        StandIn.signIn("profile.retry@example.org")
        compose.onNodeWithText("Retry").performClick()

        compose.waitForText("District: Northwest")
        // Retry is gone once the profile has loaded.
        compose.onNodeWithText("Retry").assertDoesNotExist()
    }
}
