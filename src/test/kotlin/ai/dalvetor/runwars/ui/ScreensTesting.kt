/*
 * Shared fixtures for compose screen tests. startApp takes the Koin graph the application started
 * and clears its session. hostActivity registers ComponentActivity so the compose rule can launch
 * it. run records a synthetic walk straight through ActivityRepository in the same calls the
 * recording service makes. The waits poll for up to WAIT.
 */
package ai.dalvetor.runwars.ui

import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.domain.geo.Geo
import ai.dalvetor.runwars.domain.model.TrackPoint
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.testing.StandIn
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

/** What the screen tests share: a host activity for the compose rule, recorded runs, waiting for text. */
object ScreensTesting {

    /** The app as RunWarsApp started it (Koin with di/AppModule), against the stand-in server, with no stored session. */
    fun startApp(): Koin {
        StandIn.start()
        // Koin is the graph the application started; StandIn.start only prepares the server.
        return GlobalContext.get().also { runBlocking { it.get<SessionStore>().clearSession() } }
    }

    /** Outer rule: the app's manifest does not declare ComponentActivity, which the compose rule starts. */
    fun hostActivity(): TestRule = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // This must run before the compose rule launches the activity, which is why it is the
            // outer rule.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    /**
     * Records a walk from ([lat], [lon]) along [legs] (metres, bearing), a fix every 15 m and 5 s, through the
     * app's [ActivityRepository] as the recording service does, and, if [finish], finishes it (else it is left
     * finishing); returns the local id. A finished run is "processing" until something fetches its result.
     */
    fun run(koin: Koin, lat: Double, lon: Double, vararg legs: Pair<Double, Double>, finish: Boolean = true): String = runBlocking {
        val repo = koin.get<ActivityRepository>()
        val a = repo.createLocal(World.FOOT)
        // Fixes after the start point: a square of 300 m sides gives 4 × 20 = 80.
        val fixes = legs.sumOf { (length, _) -> (length / 15.0).toInt() }
        // Backdated so the last fix lands 5 s before now, with the first (fixes + 1) × 5 s back.
        var t = System.currentTimeMillis() - (fixes + 1) * 5_000L
        var here = TrackPoint(t, lat, lon, 5.0)
        repo.appendPoint(a.id, here)
        for ((length, bearing) in legs) repeat((length / 15.0).toInt()) {
            val next = Geo.offset(here.lat, here.lon, 15.0, bearing)
            t += 5_000
            here = TrackPoint(t, next.lat, next.lon, 5.0)
            repo.appendPoint(a.id, here)
        }
        // The figures are fixes × 15 m and fixes × 5 s, then fixes + 1 points counting the start,
        // and the last fix time.
        repo.updateStats(a.id, fixes * 15.0, fixes * 5L, 0, 0, fixes + 1, t)
        // prepareFinish always runs; without finish, the run stays in that state.
        repo.prepareFinish(a.id)
        // Fails the test if tryFinish returns false.
        if (finish) check(repo.tryFinish(a.id)) { "the run was not finished" }
        a.id
    }

    /** A square loop of [side] metres walked east, north, west and south. */
    fun square(side: Double) = arrayOf(side to 90.0, side to 0.0, side to 270.0, side to 180.0)

    /** How long a screen may take to show what the server answered (a loaded machine is slow). */
    const val WAIT = 60_000L

    /** Waits for [condition], letting the main looper run meanwhile (where the ViewModels go on). */
    fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(WAIT) { waitForIdle(); condition() }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(WAIT) {
        // Matches the whole text unless substring is set.
        onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }
}
