/*
 * Drives the diagnostics screen with a recorded run whose points were packed into chunks but not
 * yet uploaded, and checks what Flush does with them. Each test signs a user in on the StandIn
 * server and builds the run inside runBlocking through ActivityRepository: create, append the
 * loop's points, start, pack. It then sets the screen's content and waits with settleUntil for the
 * pending-chunk row. The Koin context from ScreensTesting.startApp must be up before repo is read,
 * and stopKoin after each test lets the next one start its own.
 */
package ai.dalvetor.runwars.ui.diagnostics

import ai.dalvetor.runwars.BuildConfig
import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.ActivityUploadTest
import ai.dalvetor.runwars.data.db.RunWarsDatabase
import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.ScreensTesting
import ai.dalvetor.runwars.ui.settleUntil
import ai.dalvetor.runwars.ui.shows
import ai.dalvetor.runwars.ui.theme.RunWarsTheme
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Diagnostics of a run whose chunks were not sent yet, and Flush, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The host activity rule is the outer one, so whatever it prepares is in place before the
     * compose rule starts its activity, and it is undone only after that activity closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ScreensTesting.hostActivity()).around(compose)

    private lateinit var koin: Koin
    /**
     * A getter rather than a stored value: it resolves from the current koin on every read, so it
     * only works once setUp has run.
     */
    private val repo get() = koin.get<ActivityRepository>()
    private fun str(id: Int) = compose.activity.getString(id)
    /**
     * Matches a node whose text is exactly value and which has a sibling showing the label. For
     * example, row(diag_pending_chunks, "2") finds the "2" beside the pending-chunks label and
     * ignores a "2" anywhere else.
     */
    private fun row(label: Int, value: String) = hasText(value) and hasAnySibling(hasText(str(label)))

    @Before fun setUp() { koin = ScreensTesting.startApp() }

    @After fun tearDown() = stopKoin()

    @Test
    fun showsThePendingChunksOfAnUnsentRunAndFlushSendsThem() {
        StandIn.signIn("diag@example.org")
        runBlocking {
            val id = repo.createLocal(World.FOOT).id
            ActivityUploadTest.loop().forEach { repo.appendPoint(id, it) }
            repo.ensureStarted(id)
            // With force = false the loop's points pack into the two chunks that the wait below
            // expects.
            repo.packPending(id, force = false)
        }
        compose.setContent { RunWarsTheme { DiagnosticsScreen(onBack = {}) } }
        // The screen reads its counts asynchronously, so the test waits for the row instead of
        // asserting at once.
        compose.settleUntil { compose.shows(row(R.string.diag_pending_chunks, "2")) }
        // The renderer row shows the value built into BuildConfig.
        assertTrue(compose.shows(row(R.string.diag_map_renderer, BuildConfig.MAP_RENDERER)))

        compose.onNodeWithText(str(R.string.diag_flush)).performScrollTo().performClick()
        compose.settleUntil { compose.shows(hasText(str(R.string.diag_flush_done))) }
        // Chunks leave the queue only once the server has taken them.
        assertTrue(compose.shows(row(R.string.diag_pending_chunks, "0")))
    }

    @Test
    fun aFlushTheServerRefusesIsHandedToTheUploadWorker() {
        StandIn.signIn("diag-refused@example.org")
        runBlocking {
            val id = repo.createLocal(World.FOOT).id
            ActivityUploadTest.loop().forEach { repo.appendPoint(id, it) }
            repo.ensureStarted(id)
            repo.packPending(id, force = false)
            val chunks = koin.get<RunWarsDatabase>().chunks()
            val first = chunks.pending(id).first()
            // Rewrites the signature field in the first pending chunk's JSON body and stores it
            // back through upsert, so the server refuses that chunk while the queue still holds
            // two.
            chunks.upsert(first.copy(body = first.body.replace(Regex("\"signature\":\"[^\"]+\""), "\"signature\":\"AAAA\"")))
        }
        compose.setContent { RunWarsTheme { DiagnosticsScreen(onBack = {}) } }
        compose.settleUntil { compose.shows(row(R.string.diag_pending_chunks, "2")) }
        compose.onNodeWithText(str(R.string.diag_flush)).performScrollTo().performClick()
        // The screen reports the failed flush rather than dropping the chunks.
        compose.settleUntil { compose.shows(hasText(str(R.string.diag_flush_failed))) }

        // single() fails on zero or several entries, so exactly one "chunk-upload" job must exist,
        // and it must be waiting to run.
        val work = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("chunk-upload").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
    }
}
