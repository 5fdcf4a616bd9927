package ai.dalvetor.runwars.ui.summary

import ai.dalvetor.runwars.MainActivity
import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.features
import ai.dalvetor.runwars.ui.loadedMap
import ai.dalvetor.runwars.ui.ScreensTesting
import ai.dalvetor.runwars.ui.settleUntil
import ai.dalvetor.runwars.ui.shows
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath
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
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The run summary of a finished run, opened by its link through MainActivity and AppRoot, and its share
 * card, against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class SummaryScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var koin: Koin
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Assigned in onActivity when showSummary launches. Calling str() before that fails on the
     * uninitialised lateinit.
     */
    private lateinit var activity: MainActivity
    /**
     * Resolved from the current Koin on each access, so it always belongs to this test's
     * container.
     */
    private val repo get() = koin.get<ActivityRepository>()
    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    @Before fun setUp() { koin = ScreensTesting.startApp() }

    @After fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    /** A run around a block, recorded and finished: the summary polls its result until it is processed. */
    private fun finishedRun(email: String): String {
        StandIn.signIn(email)
        // The returned id is the local one, which both the summary link and repo.byId take.
        return ScreensTesting.run(koin, 54.625, 39.72, *ScreensTesting.square(405.0))
    }

    /**
     * shown is the string the screen must show before the summary counts as loaded. It defaults to
     * the valid verdict; a run not yet sent passes sum_local_only.
     */
    private fun showSummary(id: String, shown: Int = R.string.sum_verdict_valid) {
        // setClass makes the intent explicit, so it reaches MainActivity whatever the manifest's
        // intent filters say, while the URI still carries the id.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("runwars://activity/$id"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        scenario = ActivityScenario.launch<MainActivity>(link).onActivity { activity = it }
        compose.settleUntil { compose.shows(hasText(str(shown))) }
    }

    @Test
    fun finishedRunShowsVerdictCapturesAndLoopsFromTheServer() {
        val id = finishedRun("summary@example.org")
        showSummary(id)

        // Both !! expect the run and its cached summary to exist once the verdict is on screen.
        val dto = repo.cachedSummary(runBlocking { repo.byId(id)!! })!!
        assertEquals(ActivityRepository.STATUS_DONE, runBlocking { repo.byId(id)!!.status })
        assertTrue(dto.captures!!.total > 0)
        // The expected texts are built from the same DTO, so the screen is checked against the
        // server's numbers, whatever they are.
        assertTrue(compose.shows(hasText(str(R.string.sum_trust, dto.trust!!))))
        assertTrue(compose.shows(hasText("${str(R.string.sum_cells_total)}: ${dto.captures!!.total}")))
        assertTrue(compose.shows(hasText(dto.captures!!.loop.toString())))
        assertTrue(compose.shows(hasText("km²", substring = true)))
        // The mini map draws the server's loop polygons over the track.
        compose.settleUntil { loadedMap(activity)?.features("rw-preview")?.isNotEmpty() == true }
        // One drawn preview feature for each loop polygon the server returned.
        assertEquals(dto.loops!!.size, loadedMap(activity)!!.features("rw-preview").size)
    }

    @Test
    fun sendNowOnARunSavedOfflineLeavesOnePollingLoop() {
        StandIn.signIn("offline@example.org")
        val offline = AtomicBoolean(true)
        val fetches = AtomicInteger()
        // The interceptor sits on the app's own HttpClient from Koin. While offline is set, every
        // request throws IOException before it is sent.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            if (offline.get()) throw IOException("no connection")
            // Only GET requests whose path contains activities/ count as fetches of the run.
            if (request.method == HttpMethod.Get && "activities/" in request.url.encodedPath) fetches.incrementAndGet()
            execute(request)
        }
        val id = ScreensTesting.run(koin, 54.625, 39.72, *ScreensTesting.square(405.0), finish = false)
        // The summary polls every 5 s for a run that has not gone up.
        showSummary(id, R.string.sum_local_only)

        // The network is back before Send now, so its upload and every request after it reach the
        // server.
        offline.set(false)
        compose.onNodeWithText(str(R.string.sum_send_now)).performScrollTo().performClick()
        compose.settleUntil { compose.shows(hasText(str(R.string.sum_verdict_valid))) }
        // The loop from before Send now would wake and fetch the run once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // idleFor moves only the looper's clock: 6 s against the 5 s interval. This second of real
        // time lets a request already started on an I/O thread reach the interceptor before the
        // count is read.
        Thread.sleep(1_000)
        compose.waitForIdle()
        // The offline branch throws before counting, so every counted GET came after going online.
        // One means the run was fetched once, for the valid verdict, and never again.
        assertEquals(1, fetches.get())
    }

    @Test
    fun sharingAProcessedRunWritesThePngAndOpensTheChooserWithItsUri() {
        val id = finishedRun("sharer@example.org")
        showSummary(id)
        // The server id, not the local one, names the card file.
        val serverId = runBlocking { repo.byId(id)!!.serverId!! }

        compose.onNodeWithText(str(R.string.share_format_story)).performScrollTo().performClick()
        // nextStartedActivity returns the activities this one started, one per call and oldest
        // first, and gives null when none are left; the wait polls it until the chooser appears.
        val started = shadowOf(activity)
        var chooser: Intent? = null
        // The stand-in draws the card with the JVM's imaging, whose first use can take a while.
        compose.settleUntil(timeoutMs = 90_000) { chooser = started.nextStartedActivity; chooser != null }

        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        // The read grant lets the app that receives the chooser's choice open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The card is expected under cacheDir/share, named from the first 8 characters of the
        // server id and the story format.
        val file = File(activity.cacheDir, "share/runwars_${serverId.take(8)}_story.png")
        // The shared URI must equal the FileProvider URI for that exact file under this authority.
        assertEquals(FileProvider.getUriForFile(activity, "ai.dalvetor.runwars.fileprovider", file), uri)
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        // Only the first four bytes of the PNG file signature are compared, enough to show an
        // encoded PNG was written.
        assertArrayEquals(png, file.readBytes().copyOf(4))
    }
}
