package ai.dalvetor.runwars.ui.summary

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.ActivityUploadTest
import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.features
import ai.dalvetor.runwars.ui.loadedMap
import ai.dalvetor.runwars.ui.hostedCompose
import ai.dalvetor.runwars.ui.screenViewModelsUntilAppModule
import ai.dalvetor.runwars.ui.settleUntil
import ai.dalvetor.runwars.ui.shows
import ai.dalvetor.runwars.ui.theme.RunWarsTheme
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The run summary of a finished run, and its share card, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SummaryScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = hostedCompose(compose)

    private lateinit var koin: Koin
    private val repo get() = koin.get<ActivityRepository>()
    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    @Before fun setUp() {
        koin = StandIn.startApp()
        screenViewModelsUntilAppModule()
    }

    @After fun tearDown() = stopKoin()

    /**
     * A bike run around a block of its own (the foot map and other tests' cells stay as they are),
     * recorded and left finishing: the summary lands the finish and polls its result.
     */
    private fun finishedRun(email: String, lat: Double): String = runBlocking {
        StandIn.signIn(email)
        val id = repo.createLocal(World.BIKE).id
        ActivityUploadTest.loop(lat, 39.755).forEach { repo.appendPoint(id, it) }
        repo.prepareFinish(id)
        id
    }

    private fun showSummary(id: String) {
        compose.setContent { RunWarsTheme { SummaryScreen(activityId = id, onBack = {}, onOpenMap = {}) } }
        compose.settleUntil { compose.shows(hasText(str(R.string.sum_verdict_valid))) }
    }

    @Test
    fun finishedRunShowsVerdictCapturesAndLoopsFromTheServer() {
        val id = finishedRun("summary@example.org", 54.640)
        showSummary(id)

        val dto = repo.cachedSummary(runBlocking { repo.byId(id)!! })!!
        assertEquals(ActivityRepository.STATUS_DONE, runBlocking { repo.byId(id)!!.status })
        assertTrue(dto.captures!!.total > 0)
        assertTrue(compose.shows(hasText(str(R.string.sum_trust, dto.trust!!))))
        assertTrue(compose.shows(hasText("${str(R.string.sum_cells_total)}: ${dto.captures!!.total}")))
        assertTrue(compose.shows(hasText(dto.captures!!.loop.toString())))
        assertTrue(compose.shows(hasText("km²", substring = true)))
        // The mini map draws the server's loop polygons over the track.
        compose.settleUntil { loadedMap(compose.activity)?.features("rw-preview")?.isNotEmpty() == true }
        assertEquals(dto.loops!!.size, loadedMap(compose.activity)!!.features("rw-preview").size)
    }

    @Test
    fun sharingAProcessedRunWritesThePngAndOpensTheChooserWithItsUri() {
        val id = finishedRun("sharer@example.org", 54.615)
        showSummary(id)
        val serverId = runBlocking { repo.byId(id)!!.serverId!! }

        compose.onNodeWithText(str(R.string.share_format_story)).performScrollTo().performClick()
        val started = shadowOf(compose.activity)
        var chooser: Intent? = null
        // The stand-in draws the card with the JVM's imaging, whose first use can take a while.
        compose.settleUntil(timeoutMs = 90_000) { chooser = started.nextStartedActivity; chooser != null }

        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val file = File(compose.activity.cacheDir, "share/runwars_${serverId.take(8)}_story.png")
        assertEquals(FileProvider.getUriForFile(compose.activity, "ai.dalvetor.runwars.fileprovider", file), uri)
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        assertArrayEquals(png, file.readBytes().copyOf(4))
    }
}
