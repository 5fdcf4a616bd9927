/*
 * Exercises the map tab against the StandIn game server by reading back what the map holds: the
 * features of each source (rw-ownership, rw-districts, rw-heat, rw-focus, rw-puck) and each
 * layer's visibility. Each test first sets up players or a user, then openTab builds a
 * ComponentActivity with Robolectric and sets MapTab inside it. Every check polls with
 * compose.waitFor, because syncing, city loads and server answers arrive asynchronously. setUp
 * resets the map settings stored in SessionStore, and tearDown destroys the activity and lets one
 * last session edit finish before stopping Koin. HTTP interceptors hold back chosen requests to
 * test late answers.
 */
package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.repo.MapRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.domain.capture.H3Index
import ai.dalvetor.runwars.service.RecordingStateHolder
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.ScreensTesting
import ai.dalvetor.runwars.ui.ScreensTesting.waitFor
import ai.dalvetor.runwars.ui.ScreensTesting.waitForText
import ai.dalvetor.runwars.ui.features
import ai.dalvetor.runwars.ui.loadedMap
import ai.dalvetor.runwars.ui.theme.RunWarsTheme
import ai.dalvetor.runwars.ui.theme.districtColor
import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.encodedPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The world map tab against the stand-in game server, read back from the map renderer's stand-in:
 * what each GeoJSON source holds and which layers show.
 */
@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    /**
     * An empty compose rule, because the activity comes from Robolectric.buildActivity in openTab
     * and not from the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var koin: Koin
    /**
     * Null until openTab runs; activity dereferences it with !!, so map(), features() and owners()
     * need openTab first.
     */
    private var screen: ActivityController<ComponentActivity>? = null
    private val activity get() = screen!!.get()
    /**
     * Each world passed to onStartRecording, in call order; null is recorded as well.
     */
    private val started = ArrayList<String?>()

    @Before
    fun setUp() {
        koin = ScreensTesting.startApp()
        // The stored session outlives a test: the map's own settings go back to their defaults.
        runBlocking { koin.get<SessionStore>().run { setLayers(mine = true, district = true, arenas = true, heat = false); setWorld("foot") } }
    }

    @After
    fun tearDown() {
        // The screen's session edits run their transform on the main thread, holding the store's lock:
        // close the screen, then let a last edit through, so the next test finds the store free.
        screen?.pause()?.stop()?.destroy()
        // Launched on IO and awaited through compose.waitFor rather than runBlocking, because the
        // edit's transform needs the main thread that would otherwise be blocked.
        val barrier = CoroutineScope(Dispatchers.IO).launch { koin.get<SessionStore>().setWorld("foot") }
        compose.waitFor { barrier.isCompleted }
        stopKoin()
    }

    @Test
    fun syncedOwnershipShowsMyCellsAndOthersInTheirDistrictColour() {
        val (rival, me) = twoPlayers()
        openTab()
        val home = StandIn.server.game.city.districts.first()
        // The colour expected for cells owned by players of the city's first district, written as
        // MapGeo.hex renders it.
        val homeColour = MapGeo.hex(districtColor(home.color, home.name))
        // The rival's cells take their district's colour once the city has loaded, whichever came first.
        compose.waitFor {
            owners().containsAll(listOf(rival, me)) &&
                features("rw-ownership").filter { it.getStringProperty("owner") == rival }.all { it.getStringProperty("color") == homeColour }
        }

        // The cells MapRepository stored locally for the foot world after the sync.
        val local = runBlocking { koin.get<MapRepository>().cells("foot") }
        val cells = features("rw-ownership")
        val mine = cells.filter { it.getStringProperty("owner") == me }
        val theirs = cells.filter { it.getStringProperty("owner") == rival }
        // My features on the map must be exactly my locally stored cells, compared as sets of h3
        // ids.
        assertEquals(local.filter { it.ownerId == me }.map { it.h3 }.toSet(), mine.map { it.getStringProperty("h3") }.toSet())
        // My own cells always carry this fixed colour, whatever my district.
        assertTrue(mine.all { it.getStringProperty("color") == "#B6FF3B" })
        assertTrue(theirs.all { it.getStringProperty("color") == homeColour })
        // One rw-districts feature for each district of the city.
        assertEquals(StandIn.server.game.city.districts.size, features("rw-districts").size)
        // The count label is formatted with the number of my cells on the map.
        compose.onNodeWithText(app.getString(R.string.map_cells_mine_count, mine.size)).assertExists()
    }

    @Test
    fun layerTogglesChangeTheVisibleLayersAndTheOwnedCellsShown() {
        val (rival, me) = twoPlayers()
        openTab()
        compose.waitFor { owners().containsAll(listOf(rival, me)) }
        // Opens the layers panel that holds the toggles clicked below.
        compose.onNodeWithContentDescription(app.getString(R.string.map_layers)).performClick()

        compose.onNodeWithText(app.getString(R.string.map_layer_mine)).performClick()
        // Turning the mine layer off removes only my cells from rw-ownership; the rival's stay.
        compose.waitFor { me !in owners() }
        assertTrue(rival in owners())
        // The rival plays for my home district: those cells go with the district layer.
        compose.onNodeWithText(app.getString(R.string.map_layer_district)).performClick()
        compose.waitFor { rival !in owners() }
        // The district fill is hidden with the district toggle, while arenas, left on, stay
        // visible: each toggle drives its own layers.
        assertEquals("none", map().style!!.getLayer("rw-districts-fill")!!.visibility.value)
        assertEquals("visible", map().style!!.getLayer("rw-arenas-line")!!.visibility.value)

        // Heat starts hidden because setUp stored heat = false.
        assertEquals("none", map().style!!.getLayer("rw-heat-line")!!.visibility.value)
        compose.onNodeWithText(app.getString(R.string.map_layer_heat)).performClick()
        // Turning heat on fills rw-heat and then shows its line layer.
        compose.waitFor { features("rw-heat").isNotEmpty() }
        assertEquals("visible", map().style!!.getLayer("rw-heat-line")!!.visibility.value)
    }

    @Test
    fun switchingTheWorldSyncsTheChosenWorld() {
        StandIn.signIn("cyclist@example.org")
        openTab()
        // A non-null lastSyncAt means the foot world has synced at least once.
        compose.waitFor { runBlocking { koin.get<MapRepository>().lastSyncAt("foot") } != null }

        compose.onNodeWithText(app.getString(R.string.map_world_bike)).performClick()
        // Picking bike triggers a sync of the bike world.
        compose.waitFor { runBlocking { koin.get<MapRepository>().lastSyncAt("bike") } != null }
        // The chosen world is also saved to the session.
        assertEquals("bike", runBlocking { koin.get<SessionStore>().current().world })
    }

    @Test
    fun tappingACellOpensTheInspectorFromTheServerAndSendsAReport() {
        val (rival, _) = twoPlayers()
        openTab()
        compose.waitFor { rival in owners() }
        // Any one of the rival's cells, together with its centre, so the tap lands inside it.
        val cell = features("rw-ownership").first { it.getStringProperty("owner") == rival }.getStringProperty("h3")
        val centre = koin.get<H3Index>().cellToLatLng(cell)

        // The tap at the cell's centre must be reported as handled.
        assertTrue(map().click(LatLng(centre.lat, centre.lon)))
        // Owner and history (who took it, when) as the server tells them.
        compose.waitFor { compose.onAllNodes(hasText("rival · ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("rival").assertExists()
        compose.onNodeWithText(app.getString(R.string.cell_event_capture_neutral)).assertExists()
        // rw-focus holds exactly the tapped cell.
        assertEquals(cell, features("rw-focus").single().getStringProperty("h3"))

        compose.onNodeWithText(app.getString(R.string.cell_report)).performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.report_reason_vehicle)).performClick()
        compose.onNodeWithText(app.getString(R.string.report_send)).performClick()
        // The server's reports list is read under the game's lock, the same lock the other reads
        // of StandIn.server.game use.
        compose.waitFor { synchronized(StandIn.server.game) { StandIn.server.game.reports.any { it.targetId == cell } } }
        // The newest report for the cell is checked, in case earlier ones exist.
        val report = synchronized(StandIn.server.game) { StandIn.server.game.reports.last { it.targetId == cell } }
        assertEquals("cell" to "vehicle", report.targetKind to report.reason)
        compose.waitFor { compose.onAllNodes(hasText(app.getString(R.string.report_sent))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aLateAnswerForTheFirstCellTappedStaysOutOfTheSecondCellsInspector() {
        // Only the rival captures here, so the rival is also the signed-in user.
        val rival = capture("rival@example.org", 54.6250, 39.7200)
        openTab()
        compose.waitFor { rival in owners() }
        val first = features("rw-ownership").first { it.getStringProperty("owner") == rival }.getStringProperty("h3")
        // About 1.1 km north and east of the rival's start, at resolution 10: a cell nobody owns,
        // with an empty history.
        val second = koin.get<H3Index>().latLngToCell(54.6350, 39.7300, 10)
        // The first cell's answer comes late.
        val firstDone = AtomicBoolean(false)
        // Intercepts the Koin client itself, so the screen's own requests pass through it; only
        // requests whose path ends in the first cell's id are delayed by 3 s.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            if (!request.url.encodedPath.endsWith(first)) return@intercept execute(request)
            // Off the main looper, whose clock stands still under Robolectric.
            try { withContext(Dispatchers.IO) { delay(3_000) }; execute(request) } finally { firstDone.set(true) }
        }

        // Both cells are tapped one after the other, before the first answer can arrive.
        for (cell in listOf(first, second)) koin.get<H3Index>().cellToLatLng(cell).let { assertTrue(map().click(LatLng(it.lat, it.lon))) }
        // The second cell's empty history arrives first.
        compose.waitForText(app.getString(R.string.cell_history_empty))
        compose.waitFor { firstDone.get() }
        // Once the late answer has been sent, a second of real time lets it reach the screen, and
        // waitForIdle lets the UI settle before the checks.
        Thread.sleep(1_000)
        compose.waitForIdle()
        // The inspector still shows the second cell as neutral with no history, so the late answer
        // did not replace it.
        compose.onNodeWithText(second).assertExists()
        compose.onNodeWithText(app.getString(R.string.cell_neutral)).assertExists()
        compose.onNodeWithText(app.getString(R.string.cell_history_empty)).assertExists()
    }

    @Test
    fun aCellAskedForFromOutsideIsSelectedAndCentredAndClosingClearsIt() {
        StandIn.signIn("linked@example.org")
        // A resolution-10 cell that no one has captured, asked for from outside the map.
        val cell = koin.get<H3Index>().latLngToCell(54.6350, 39.7300, 10)
        var cleared = false
        // cleared records whether onClearSelection is called.
        openTab(focusH3 = cell) { cleared = true }
        compose.waitFor { features("rw-focus").isNotEmpty() }
        assertEquals(cell, features("rw-focus").single().getStringProperty("h3"))
        val centre = koin.get<H3Index>().cellToLatLng(cell)
        // The camera is centred exactly on the cell's centre.
        assertEquals(LatLng(centre.lat, centre.lon), map().cameraPosition.target)
        compose.waitForText(app.getString(R.string.cell_history_empty))

        // Closing the inspector clears rw-focus, calls onClearSelection and removes the
        // inspector's title.
        compose.onNodeWithText(app.getString(R.string.common_close)).performClick()
        compose.waitFor { features("rw-focus").isEmpty() }
        assertTrue(cleared)
        compose.onNodeWithText(app.getString(R.string.cell_title)).assertDoesNotExist()
    }

    @Test
    fun startAsksForTheWorldAndARunningRecordingShowsItsBanner() {
        StandIn.signIn("starter@example.org")
        openTab()
        // Start does not begin recording at once; it first opens the world chooser.
        compose.onNodeWithText(app.getString(R.string.map_start)).performClick()
        compose.onNodeWithText(app.getString(R.string.rec_choose_world_title)).assertExists()
        compose.onNodeWithText(app.getString(R.string.rec_world_bike_body)).performClick()
        // Picking the bike option passes "bike" to onStartRecording.
        assertEquals(listOf<String?>("bike"), started)

        // Setting running on the holder is enough to show the recording banner.
        koin.get<RecordingStateHolder>().update { it.copy(running = true) }
        compose.onNodeWithText(app.getString(R.string.map_recording_banner)).assertExists()
        compose.onNodeWithText(app.getString(R.string.map_open_recording)).performClick()
        // Opening the running recording calls onStartRecording with null, appended after "bike".
        assertEquals(listOf("bike", null), started)
    }

    @Test
    fun myLocationShowsThePuckAndCentresTheMapOnIt() {
        StandIn.signIn("walker@example.org")
        // Permissions and an enabled GPS provider are set before openTab, so the tab can ask for
        // location when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        openTab()
        // Waits for the map to load before the fix is sent.
        map()

        // A GPS fix with 5 m accuracy, stamped with the current wall clock and elapsed-realtime
        // clocks.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 54.6400; longitude = 39.7300; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        compose.waitFor { features("rw-puck").isNotEmpty() }
        compose.onNodeWithContentDescription(app.getString(R.string.map_my_location)).performClick()
        // The my-location button centres the camera exactly on the fix.
        assertEquals(LatLng(54.6400, 39.7300), map().cameraPosition.target)
    }

    /** A rival's cells, then mine (signed in last), each captured by a finished loop in the stand-in's city. */
    private fun twoPlayers() = capture("rival@example.org", 54.6250, 39.7200) to capture("me@example.org", 54.6330, 39.7450)

    /** Signs [email] in and walks a 405 m square from ([lat], [lon]) to its finish; the user's id. */
    private fun capture(email: String, lat: Double, lon: Double): String {
        StandIn.signIn(email)
        ScreensTesting.run(koin, lat, lon, *ScreensTesting.square(405.0))
        return runBlocking { koin.get<SessionStore>().current().userId!! }
    }

    private fun openTab(focusH3: String? = null, onClearSelection: () -> Unit = {}) {
        // setup() takes the activity through create, start and resume. It is kept in screen so
        // tearDown can pause, stop and destroy it.
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent {
            RunWarsTheme { MapTab(koinViewModel(), focusH3, onStartRecording = { started += it }, onClearSelection) }
        }
        compose.waitForIdle()
    }

    private fun map(): MapLibreMap {
        // Polls until the map has loaded, then returns it; the !! is only reached after the wait
        // succeeds.
        compose.waitFor { loadedMap(activity) != null }
        return loadedMap(activity)!!
    }

    /**
     * Returns an empty list while no map is loaded, so waitFor predicates can poll before the load
     * without failing.
     */
    private fun features(source: String) = loadedMap(activity)?.features(source).orEmpty()

    /**
     * The set of owner ids currently in rw-ownership, duplicates collapsed.
     */
    private fun owners(): Set<String?> = features("rw-ownership").map { it.getStringProperty("owner") }.toSet()
}
