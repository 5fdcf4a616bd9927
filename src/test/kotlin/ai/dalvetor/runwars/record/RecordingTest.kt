/*
 * Records runs end to end under Robolectric. RecordingScreen runs in a plain ComponentActivity.
 * The foreground service start that it issues is taken from the shadow application and run through
 * a ServiceController. GPS fixes are fed one step at a time through the shadow LocationManager.
 * State comes from the shared RecordingStateHolder, and events are collected into a list. Storage
 * and upload are checked through ActivityRepository and the StandIn server. Calls go in order:
 * openScreen, then startedService, then step, and for finish or cancel a click followed by
 * deliverCommand.
 */
package ai.dalvetor.runwars.record

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.domain.geo.Geo
import ai.dalvetor.runwars.domain.geo.GeoPoint
import ai.dalvetor.runwars.notify.Notifications
import ai.dalvetor.runwars.service.RecordingEvent
import ai.dalvetor.runwars.service.RecordingService
import ai.dalvetor.runwars.service.RecordingSnapshot
import ai.dalvetor.runwars.service.RecordingStateHolder
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.record.RecordingScreen
import ai.dalvetor.runwars.ui.theme.RunWarsTheme
import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Recording a run, with Koin as RunWarsApp starts it: the screen starts the service, GPS fixes come through the LocationManager's shadow,
 * the service runs as the system would run it (Robolectric's service controller), against the
 * stand-in game server.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    /**
     * An empty rule launches no activity; openScreen builds one and sets the content itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var koin: Koin
    /**
     * These getters look the objects up in the current Koin each time, so they always use the
     * graph that setUp found.
     */
    private val holder get() = koin.get<RecordingStateHolder>()
    private val repo get() = koin.get<ActivityRepository>()
    /**
     * Filled by collector and read only after waitFor has seen it non-empty.
     */
    private val events = ArrayList<RecordingEvent>()
    private var collector: Job? = null
    private var service: ServiceController<RecordingService>? = null
    /**
     * Counts fixes sent, which spaces their timestamps a second apart from T0.
     */
    private var fixes = 0
    /**
     * The current position, moved STEP_M metres by each step.
     */
    private var here = GeoPoint(54.6300, 39.7400)

    @Before
    fun setUp() {
        // A fresh game on the server before the graph is used, so this test sees no earlier users
        // or runs.
        StandIn.start()
        koin = GlobalContext.get()
        // nanoTime makes the address unique within the JVM.
        StandIn.signIn("runner${System.nanoTime()}@example.org")
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        // startedService waits for a GPS listener, which needs this provider enabled.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Unconfined collects on whichever thread emits, so no dispatcher has to be pumped for
        // events to reach the list.
        collector = CoroutineScope(Dispatchers.Unconfined).launch { holder.events.collect { events += it } }
    }

    @After
    fun tearDown() {
        // Ends the collection so it does not outlive this test's holder.
        collector?.cancel()
        stopKoin()
    }

    @Test
    fun runAroundBlockIsRecordedUploadedAndFinished() {
        // By bike: the foot world's map stays as the data tests expect it on the shared stand-in.
        openScreen("bike")
        startedService()
        // 300 m sides of 5 m steps: 60 fixes a side, 240 in all, 1200 m.
        walkSquare(sideM = 300.0)
        val id = holder.state.value.activityId!!
        waitFor { holder.state.value.loopsClosed > 0 }
        val s = holder.state.value
        // 240 × 5 m = 1200 m, with 10 m of tolerance either way.
        assertTrue(s.distanceM in 1190.0..1210.0)
        // 1200 m is shown as "1.20" km.
        compose.onNodeWithText(app.getString(R.string.common_km, "1.20")).assertExists()
        compose.onNodeWithText(app.getString(R.string.rec_loop_closed)).assertExists()
        // 240 fixes: full chunks (120 points each) were signed and accepted during the run.
        waitFor { runBlocking { repo.byId(id)!!.lastSeq >= 1 && repo.pendingChunks() == 0 } }

        compose.onNodeWithText(app.getString(R.string.rec_finish)).performClick()
        compose.onNodeWithText(app.getString(R.string.rec_finish_confirm_title)).assertExists()
        // The dialog's own Finish button is the last node with that text; the first is the
        // screen's.
        compose.onAllNodesWithText(app.getString(R.string.rec_finish)).onLast().performClick()
        // The click sends a new start command, which must reach the same controller for the
        // service to act on it.
        deliverCommand()
        waitFor { events.isNotEmpty() }

        assertEquals(RecordingEvent.Finished(id, auto = false), events.single())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // After finishing, the holder is back to a default snapshot.
        assertEquals(RecordingSnapshot(), holder.state.value)
        val result = runBlocking { repo.fetchRemote(id) }!!
        assertEquals("validated", result.verdict)
        // The server confirms the closed loop; whether a whole cell lies inside a 300 m block beyond
        // the trail's cells depends on where the grid falls, so the captures checked are the trail's.
        assertTrue(result.loops.any { it.valid } && result.captures!!.trail > 0)
    }

    @Test
    fun shortRunOffersOnlyDiscardAndCancelDropsIt() {
        openScreen("foot")
        startedService()
        // Five 5 m steps, 25 m, so the screen offers only the cancel option, as asserted below.
        repeat(5) { step(bearing = 90.0) }
        val id = holder.state.value.activityId!!

        compose.onNodeWithText(app.getString(R.string.rec_finish)).performClick()
        compose.onNodeWithText(app.getString(R.string.rec_cancel_short)).assertExists()
        compose.onNodeWithText(app.getString(R.string.rec_finish_confirm_title)).assertDoesNotExist()
        compose.onNodeWithText(app.getString(R.string.common_delete)).performClick()
        deliverCommand()
        waitFor { events.isNotEmpty() }

        assertEquals(RecordingEvent.Cancelled(id), events.single())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // The cancelled run is gone from local storage.
        assertNull(runBlocking { repo.byId(id) })
    }

    @Test
    fun unfinishedRunResumesAfterTheServiceIsGone() {
        val screen = openScreen("foot")
        startedService()
        // Ten fixes due north, the track the resumed run must reload.
        repeat(10) { step(bearing = 0.0) }
        val id = holder.state.value.activityId!!
        // The service saves the run's figures every 5 s.
        waitFor { runBlocking { repo.byId(id)!!.distanceM } == holder.state.value.distanceM }
        // Both the service and the screen go away with the run unfinished; the resume notification
        // must then be showing.
        service!!.destroy()
        screen.destroy()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).activeNotifications.any { it.id == Notifications.ID_RESUME })
        assertEquals(false, holder.state.value.running)

        // The resume notification opens the recording screen without a world.
        openScreen(null)
        // The intent from the resume path carries ACTION_RESUME, and the same run and its ten
        // fixes come back.
        assertEquals(RecordingService.ACTION_RESUME, startedService().action)
        assertEquals(id, holder.state.value.activityId)
        assertEquals(10, holder.state.value.track.size)
        repeat(2) { step(bearing = 0.0) }
        assertEquals(55.0, holder.state.value.distanceM, 1.0) // 12 fixes, 11 steps of 5 m
    }

    /**
     * setup() drives the activity to resumed; a null world is how the resume path opens the
     * screen.
     */
    private fun openScreen(world: String?) = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { c ->
        c.get().setContent { RunWarsTheme { RecordingScreen(world) {} } }
        compose.waitForIdle()
    }

    /** What the system does with the screen's startForegroundService: creates and starts the service. */
    private fun startedService(): Intent {
        // Filled inside waitFor's lambda once an intent shows up.
        lateinit var intent: Intent
        // nextStartedService takes the oldest pending intent, so polling waits until the screen
        // has issued its start.
        waitFor { shadowOf(app).nextStartedService?.also { intent = it } != null }
        // create then startCommand with start id 1, as the system would run a freshly started
        // service.
        service = Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
        waitFor { holder.state.value.running }
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Until the service registers a listener, simulateLocation would reach no one.
        waitFor { lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        return intent
    }

    /** A command (finish, cancel) sent to the running service. */
    private fun deliverCommand() {
        lateinit var intent: Intent
        waitFor { shadowOf(app).nextStartedService?.also { intent = it } != null }
        // withIntent swaps the controller's intent; start id 2 marks the second command to the
        // same instance.
        service!!.withIntent(intent).startCommand(0, 2)
    }

    private fun walkSquare(sideM: Double) {
        // 300 / 5 = 60 steps per side, north, east, south, then west.
        for (bearing in listOf(0.0, 90.0, 180.0, 270.0)) repeat((sideM / STEP_M).toInt()) { step(bearing) }
    }

    /** One GPS fix [STEP_M] further on, a second after the last one. */
    private fun step(bearing: Double) {
        here = Geo.offset(here.lat, here.lon, STEP_M, bearing)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = here.lat
                longitude = here.lon
                accuracy = 5f
                // A second between fixes, at 5 m a step, is a steady 5 m/s.
                time = T0 + fixes * 1000L
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        fixes++
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The holder has taken this fix once its last latitude is exactly the value computed
        // above.
        waitFor { holder.state.value.lastFixAt > 0 && holder.state.value.lastLat == here.lat }
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until [done], while the database,
     * server and preview work on their threads.
     */
    private fun waitFor(done: () -> Boolean) {
        // 30 s of real time before the loop gives up.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // The track is left out of the failure message to keep it readable.
            check(System.currentTimeMillis() < end) { "timed out; state ${holder.state.value.copy(track = emptyList())}" }
            // Each turn moves the looper clock and real time by 20 ms alike.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private companion object {
        const val STEP_M = 5.0
        /** Fix times: a second apart, from a while ago (the cleaner judges speed by them). */
        val T0 = System.currentTimeMillis() - 3_600_000L
    }
}
