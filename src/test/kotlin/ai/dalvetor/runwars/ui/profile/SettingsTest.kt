/*
 * Launches MainActivity through ActivityScenario and reaches Settings as a user would, by the
 * third tab and then the Settings icon. Each change is checked in three places: on screen, in
 * RunWarsApi.me() on the server, and in SessionStore's current session, plus LocalePrefs for the
 * language. The compose rule is empty because each test starts the activity itself.
 */
package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.MainActivity
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.device.LocalePrefs
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.ScreensTesting
import ai.dalvetor.runwars.ui.ScreensTesting.waitFor
import ai.dalvetor.runwars.ui.ScreensTesting.waitForText
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Settings as the app opens it (profile tab, settings icon), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var koin: Koin
    /**
     * Null until openSettings launches the activity, so tearDown closes it only if a test got that
     * far, and before stopKoin.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() { koin = ScreensTesting.startApp() }

    @After fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    /**
     * Both getters block and query again on every access, so each assertion sees the state after
     * the last action.
     */
    private val session get() = runBlocking { koin.get<SessionStore>().current() }
    private val me get() = runBlocking { koin.get<RunWarsApi>().me() }

    private fun openSettings(email: String) {
        StandIn.signIn(email)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        val tabs = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        // Waits until exactly three nodes carry the Tab role, then clicks the one at index 2.
        compose.waitFor { compose.onAllNodes(tabs).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(tabs)[2].performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        // The Account heading is taken as the sign that Settings is shown.
        compose.waitForText("Account")
    }

    /**
     * performScrollTo brings the option into view first, since a click on a node outside the
     * visible area of its scrolling container may not land.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun aNewNicknameIsSavedAndShown() {
        openSettings("settings.nick@example.org")

        // Save at index 0 starts editing. A second Save appears along with the text field, and
        // index 1 submits it.
        compose.onAllNodesWithText("Save")[0].performClick()
        compose.onNode(hasSetTextAction()).performTextClearance()
        // The spaces around the name are dropped on saving: the screen, the server and the session
        // all hold Swift_Runner.
        compose.onNode(hasSetTextAction()).performTextInput("  Swift_Runner ")
        compose.onAllNodesWithText("Save")[1].performClick()

        compose.waitForText("Saved")
        compose.onNodeWithText("Swift_Runner").assertExists()
        assertEquals("Swift_Runner", me.nickname)
        assertEquals("Swift_Runner", session.nickname)
    }

    @Test
    fun aNicknameTheServerRefusesShowsItsErrorUntilDismissed() {
        openSettings("settings.bad@example.org")

        compose.onAllNodesWithText("Save")[0].performClick()
        // A lone "!" breaks the rule the server states in its error text.
        compose.onNode(hasSetTextAction()).performTextInput("!")
        compose.onAllNodesWithText("Save")[1].performClick()

        compose.waitForText("3-20 letters, digits or _")
        // Clicking the error message is what dismisses it.
        compose.onNodeWithText("3-20 letters, digits or _").performClick()
        compose.waitFor { compose.onAllNodesWithText("3-20 letters, digits or _").fetchSemanticsNodes().isEmpty() }
        // After the refusal the nickname is still settingsbad, the one made from the sign-in
        // email.
        assertEquals("settingsbad", me.nickname)
    }

    @Test
    fun russianThenSystemLanguageIsSavedAndShown() {
        // LocalePrefs is read from the application context, which outlives the activity restarts
        // that each language change causes.
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        openSettings("settings.lang@example.org")

        click("Русский")

        // The activity restarts in Russian, still on Settings.
        compose.waitForText("Настройки")
        compose.onNodeWithText("Русский").assertIsSelected()
        // The choice is stored both as a device preference and in the session, and both must read
        // ru.
        assertEquals("ru" to "ru", LocalePrefs.get(context) to session.locale)
        assertEquals("ru", me.locale)

        click("Как в системе")

        // English text returning shows that the activity restarted again.
        compose.waitForText("Settings")
        compose.onNodeWithText("System").assertIsSelected()
        // System is stored as the word system in both places, while the server gets a concrete
        // language code.
        assertEquals("system" to "system", LocalePrefs.get(context) to session.locale)
        // The server is told the device's language.
        assertEquals("en", me.locale)
    }
}
