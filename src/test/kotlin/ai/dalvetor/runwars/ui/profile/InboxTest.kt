/*
 * Drives InboxScreen in Compose under Robolectric, with Koin started by ScreensTesting.startApp,
 * and checks each click against what RunWarsApi returns afterwards. Two players' runs from the
 * same point and a data export request leave the victim two notifications. Opening one, and then
 * marking all read, are each confirmed by polling the server until its unread titles change.
 * RuleChain makes ScreensTesting.hostActivity the outer rule, so it is set up before the compose
 * rule and torn down after it.
 */
package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.data.api.RunWarsApi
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

/** The inbox against the stand-in server: notifications the server made, read one by one and all at once. */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ScreensTesting.hostActivity()).around(compose)
    private lateinit var koin: Koin

    @Before fun setUp() { koin = ScreensTesting.startApp() }

    /**
     * Stopping Koin after each test lets the next test's startApp begin with a fresh container.
     */
    @After fun tearDown() = stopKoin()

    /**
     * Fetches the list afresh on every call, so waitFor can poll it until the screen's request has
     * reached the server.
     */
    private fun unreadOnServer() = runBlocking { koin.get<RunWarsApi>().notifications().items.filter { it.readAt == null }.map { it.title } }

    @Test
    fun openingANotificationMarksItReadOnTheServerAndFollowsItsLink() {
        // Another player runs over the victim's cells: the victim is told, with a link to the map.
        StandIn.signIn("inbox.victim@example.org")
        ScreensTesting.run(koin, 54.615, 39.765, 300.0 to 90.0)
        StandIn.signIn("inbox.thief@example.org")
        ScreensTesting.run(koin, 54.615, 39.765, 300.0 to 90.0)
        StandIn.signIn("inbox.victim@example.org")
        // The export request gives the victim a second notification, titled Data export, which
        // must still be unread after the first one is opened.
        runBlocking { koin.get<ProfileRepository>().requestExport() }
        var link: String? = null

        // onOpenDeepLink only records the link, so the test can read it after the click.
        compose.setContent { RunWarsTheme { InboxScreen(onBack = {}, onOpenDeepLink = { link = it }) } }

        compose.waitForText("inboxthief took", substring = true)
        compose.onNodeWithText("Cells lost").performClick()
        // Only the export is left unread, so the click marked Cells lost read on the server and
        // not just on screen.
        compose.waitFor { unreadOnServer() == listOf("Data export") }
        // The link itself is the failure message, so a failing run shows what was opened.
        assertTrue(link!!, link!!.startsWith("runwars://map?h3="))

        compose.onNodeWithText("Mark all read").performClick()
        compose.waitFor { unreadOnServer().isEmpty() }
        // The button goes away once nothing is unread.
        compose.waitFor { compose.onAllNodesWithText("Mark all read").fetchSemanticsNodes().isEmpty() }
        // Marking read deletes nothing: both notifications are still listed.
        assertEquals(2, runBlocking { koin.get<RunWarsApi>().notifications().items.size })
    }
}
