/*
 * Walks MainActivity's onboarding screens against the StandIn server, and checks both the local
 * session and the server's record of the user at the end. Each test starts the server, clears any
 * stored session, launches the activity, and drives the screens by their visible texts, waiting up
 * to 10 s for each one to appear. The code to type is read from the server's game.
 * DistrictLoadErrorTest starts the app itself against a port with nothing behind it, then starts a
 * server on that port and checks that Retry recovers. Both classes stop Koin after each test.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.MainActivity
import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.api.ApiConfig
import ai.dalvetor.runwars.data.api.DeviceBlock
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.data.api.TokenResponse
import ai.dalvetor.runwars.data.api.UserDto
import ai.dalvetor.runwars.data.api.VerifyRequest
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.testing.StandIn
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import java.net.ServerSocket

/** The sign-up flow through the screens as AppRoot joins them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    /**
     * An empty compose rule, because ActivityScenario launches MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Reads the global Koin context, so it only works once something has started Koin.
     */
    private val koin get() = GlobalContext.get()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    /** The app as RunWarsApp started it, against the stand-in server, with no stored session. */
    private fun launch() {
        // The session store persists between tests, so it is cleared first to make the flow begin
        // at the welcome screen.
        runBlocking { koin.get<SessionStore>().clearSession() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Counts matching nodes instead of asserting a single node, so several nodes with the same
     * text do not fail the wait.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount(text) > 0 }

    /**
     * Waits for the text, then scrolls to it unless scroll is false, and clicks it.
     */
    private fun click(text: String, scroll: Boolean = true) {
        waitFor(text)
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }

    /**
     * Types into the one node that accepts text input; the call fails if there is none or there
     * are several.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    private fun toEmail() {
        click(s(R.string.onb_welcome_start))
        waitFor(s(R.string.onb_consent_title))
        // Ticks the only toggleable node on the consent page before continuing.
        compose.onNode(isToggleable()).performClick()
        click(s(R.string.common_continue))
        waitFor(s(R.string.onb_optional_title))
        click(s(R.string.common_continue))
        waitFor(s(R.string.auth_email_title))
    }

    /** Email and the code the server printed for it, up to the code's check. */
    private fun signInThroughScreens(email: String) {
        toEmail()
        type(email)
        click(s(R.string.auth_email_send))
        waitFor(s(R.string.auth_code_sent, email))
        // The code the server generated for this email; !! needs the code to have been requested
        // by the step above.
        type(StandIn.server.game.codeFor(email)!!)
        click(s(R.string.auth_code_verify))
    }

    @Test
    fun newUserGoesFromWelcomeToTheMainScreen() {
        StandIn.start(); launch()
        signInThroughScreens("newcomer@example.org")

        waitFor(s(R.string.onb_nick_title))
        type("Newcomer_1")
        click(s(R.string.common_continue))

        // The city's districts come from the server; the chosen one is confirmed by name.
        click("Northeast", scroll = false)
        click(s(R.string.onb_district_confirm, "Northeast"), scroll = false)

        waitFor(s(R.string.onb_zones_title))
        click(s(R.string.common_continue), scroll = false)

        // Location is asked for and granted; only then can onboarding finish.
        waitFor(s(R.string.perm_title))
        // Before the permission is granted, Finish is present but disabled.
        compose.onNodeWithText(s(R.string.perm_finish)).performScrollTo().assertIsNotEnabled()
        compose.onAllNodesWithText(s(R.string.perm_grant))[0].performScrollTo().performClick()
        // Robolectric shows no system dialog: the last request is read from the shadow, granted to
        // the app, and its result is delivered to the activity as all granted.
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        click(s(R.string.perm_finish))

        waitFor(s(R.string.map_start))
        val session = runBlocking { koin.get<SessionStore>().current() }
        assertTrue(session.isReady)
        assertEquals("Newcomer_1" to "d-ne", session.nickname to session.homeDistrictId)
        // The server's record is looked up through the stored access token, under the game's lock.
        val user = synchronized(StandIn.server.game) { StandIn.server.game.userDto(StandIn.server.game.authenticate("Bearer ${session.accessToken}")) }
        assertEquals("Newcomer_1" to "d-ne", user.nickname to user.homeDistrict?.id)
        // The defaults were kept: map visibility on, marketing off.
        assertEquals(setOf("pdn", "map_visibility"), user.consents.map { it.kind }.toSet())
    }

    @Test
    fun anInvalidEmailAndAWrongCodeShowTheirErrorsAndStay() {
        StandIn.start(); launch()
        toEmail()
        // Without a top-level domain the address counts as invalid, and Send stays disabled.
        type("runner@example")
        waitFor(s(R.string.auth_email_invalid))
        compose.onNodeWithText(s(R.string.auth_email_send)).assertIsNotEnabled()

        type(".org")
        click(s(R.string.auth_email_send))
        waitFor(s(R.string.auth_code_sent, "runner@example.org"))
        // Server codes run 100000..999999, so this one is always wrong.
        type("000000")
        click(s(R.string.auth_code_verify))
        waitFor(s(R.string.auth_code_invalid))
        compose.onNodeWithText(s(R.string.auth_code_title)).assertExists()
        // A wrong code leaves the session logged out.
        assertTrue(runBlocking { !koin.get<SessionStore>().current().isLoggedIn })
    }

    @Test
    fun aReturningUserWithNicknameAndDistrictGoesFromCodeStraightToPermissions() {
        StandIn.start()
        // Signed up before, on another phone: nickname and home district are on the server.
        StandIn.signIn("returning@example.org", onboarded = true)
        launch()
        signInThroughScreens("returning@example.org")

        waitFor(s(R.string.perm_title))
        val session = runBlocking { koin.get<SessionStore>().current() }
        // After the code is accepted, the session takes the nickname and district from the server.
        assertEquals("returning" to "d-nw", session.nickname to session.homeDistrictId)
    }
}

/** A city that cannot be loaded leaves District with the error and a retry that loads it again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DistrictLoadErrorTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = stopKoin()

    @Test
    fun aCityThatFailsToLoadShowsTheErrorAndRetryLoadsIt() {
        // With the plain Application set in @Config, the test starts Koin itself through
        // StandIn.startApp.
        val koin = StandIn.startApp()
        // A port nothing listens on yet: every call fails as it does offline.
        val port = ServerSocket(0).use { it.localPort }
        // Points the API at that port, replacing the configured base URL.
        loadKoinModules(module { single { ApiConfig("http://127.0.0.1:$port/v1", false) } })
        val session = koin.get<SessionStore>()
        runBlocking {
            // A stored login whose tokens no server knows; the user has a nickname but no home
            // district.
            session.saveLogin(TokenResponse("access", "refresh", user = UserDto(id = "u-1", nickname = "Offline_1")), "offline@example.org")
        }
        val app: Application = ApplicationProvider.getApplicationContext()
        val retry = app.getString(R.string.common_retry)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithTextCount(retry) > 0 }
            // Either the network error or the offline message may be shown.
            val offline = listOf(R.string.common_error_network, R.string.common_offline).map(app::getString)
            assertTrue(offline.any { compose.onAllNodesWithTextCount(it) > 0 })

            // Back online, signed in on that server: Retry loads the city and its districts.
            val server = StandInServer(port).start()
            try {
                val email = "offline@example.org"
                // The code is requested and verified under the game's lock, producing tokens this
                // server accepts.
                val tokens = synchronized(server.game) {
                    server.game.verify(VerifyRequest(email, server.game.requestCode(email), DeviceBlock("m", "15", "0.1.0", null)), null)
                }
                // Saves the new tokens and resets the API's auth cache, so the next call uses
                // them.
                runBlocking { session.saveLogin(tokens, email); koin.get<RunWarsApi>().resetAuthCache() }
                compose.onNodeWithText(retry).performClick()
                compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Northwest") > 0 }
                // After a successful load, no Retry is left on screen.
                assertEquals(0, compose.onAllNodesWithTextCount(retry))
            } finally {
                server.stop()
            }
        }
    }
}

/**
 * The number of nodes showing text; zero when there are none, without throwing.
 */
private fun ComposeTestRule.onAllNodesWithTextCount(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().size
