// Stand-in for the phone and the host (not a test: stubs/device/run.sh starts it, see README "Run the app").
// It starts the stand-in game server (stubs/server) on 127.0.0.1 in the same process, and Robolectric hosts
// RunWarsApp and MainActivity as the manifest declares them, with the API base URL set to that server. It
// plays the parts of a device that cannot be had here (touch screen and keyboard, GPS, step sensor, the
// keystore stand-in in stubs/keystore) from commands, one a line, read from standard input or from the file
// named by the system property `phone.script`, and prints the texts on the screen after each command, the
// notifications the app posts and the activities it opens outside itself. Its name does not end in "Test", so
// `mvn test` does not run it.
package ai.dalvetor.runwars.phone

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.StandInServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
class PhoneSession {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var activity: ActivityController<Activity>? = null
    private lateinit var server: StandInServer
    /** The notifications on the shade as last printed, by tag and id. */
    private val shade = mutableMapOf<String, String>()
    private var steps = 0f
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0

    @Test
    fun session() {
        // The phone's keystore, and the game server on 127.0.0.1 at the port the app's API base URL names.
        AndroidKeyStoreStandIn.install()
        server = StandInServer(System.getProperty("phone.serverPort").toInt()).start()
        println("stand-in game server: ${server.baseUrl}  (sign-in codes are printed below as they are made)")
        // Frames advance only as the commands let time pass, so spinning indicators never keep the UI busy.
        compose.mainClock.autoAdvance = false
        // The user grants what the app asks for.
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        val lm = app.getSystemService(LocationManager::class.java)!!
        if (!lm.isLocationEnabled) shadowOf(lm).setLocationEnabled(true)
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        settle(SETTLE_MS)
        printScreen()
        // The app keeps running in real time while it waits for the next command.
        val input = System.getProperty("phone.script")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { input.useLines { all -> all.forEach(lines::put) }; lines.put("quit") }
        while (true) {
            val line = lines.poll(TICK_MS, TimeUnit.MILLISECONDS)?.trim() ?: run { tick(TICK_MS); null } ?: continue
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            if (line == "quit") break
            try {
                command(line)
                settle(SETTLE_MS)
            } catch (e: Throwable) {
                println("! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            printScreen()
        }
        if (alive()) activity!!.pause().stop().destroy()
        server.stop()
    }

    private fun command(line: String) {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val args = rest.split(Regex("\\s+"))
        when (verb) {
            "tap" -> tap(unquote(rest))
            "type" -> {
                val field = if (rest.startsWith('"')) rest.substring(1).substringBefore('"') else args[0]
                val text = (if (rest.startsWith('"')) rest.substring(1).substringAfter('"') else rest.substringAfter(' ', "")).trim()
                type(field, unquote(text))
            }
            "back" -> back()
            "link" -> link(Uri.parse(rest))
            "gps" -> gps(args[0].toDouble(), args[1].toDouble())
            "steps" -> steps(args[0].toInt())
            "maptap" -> mapTap(args[0].toDouble(), args[1].toDouble())
            "slide" -> slide(unquote(rest.substringBeforeLast(' ')), args.last().toFloat())
            "notification" -> notification(unquote(rest))
            "network" -> when (rest) {
                // The server stops listening, keeping its game; it listens again on the same port.
                "off" -> server.stop()
                "on" -> server.listenAgain()
                else -> error("network takes off or on")
            }
            "wait" -> settle((rest.toDouble() * 1000).toLong())
            "shot" -> shot(File(rest))
            else -> error("unknown command; use tap, type, slide, back, link, notification, network, gps, steps, maptap, wait, shot or quit")
        }
    }

    /**
     * Starts MainActivity as the launcher or a tapped link does: through the manifest's intent filters, unless
     * the intent names the activity. Robolectric's controller runs its lifecycle on this thread, with no waits.
     */
    private fun launch(intent: Intent) {
        intent.setPackage(app.packageName)
        if (intent.component == null) {
            val info = requireNotNull(app.packageManager.resolveActivity(intent, 0)) { "no activity takes $intent" }
            intent.setClassName(app.packageName, info.activityInfo.name)
        }
        @Suppress("UNCHECKED_CAST")
        activity = Robolectric.buildActivity(app.classLoader.loadClass(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    private fun alive(): Boolean = activity?.get()?.isDestroyed == false

    /** The back key; on the first screen the activity finishes, and the system destroys it: the app is closed. */
    private fun back() {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        if (activity!!.get().isFinishing) activity!!.pause().stop().destroy()
    }

    private fun onActivity(block: (ComponentActivity) -> Unit) {
        check(alive()) { "the app is closed; a link starts it again" }
        block(activity!!.get() as ComponentActivity)
    }

    /** A link tapped elsewhere. */
    private fun link(uri: Uri) = open(Intent(Intent.ACTION_VIEW, uri))

    /** An intent for MainActivity: a running one (singleTop) gets it as a new intent, else it starts. */
    private fun open(intent: Intent) {
        if (!alive()) return launch(intent)
        intent.setPackage(app.packageName)
        onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
    }

    private fun tap(text: String) {
        val node = find(hasText(text) or hasContentDescription(text))
            ?: find(hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true))
            ?: error("nothing on the screen reads \"$text\"")
        scrollIntoView(node)
        // A label beside its control (a check box, a switch) taps the control, as a finger on the row would.
        val label = node.fetchSemanticsNode()
        val control = if (label.config.getOrNull(SemanticsActions.OnClick) != null) null
        else label.parent?.children?.firstOrNull {
            it.config.getOrNull(SemanticsActions.OnClick) != null &&
                it.boundsInRoot.top < label.boundsInRoot.bottom && it.boundsInRoot.bottom > label.boundsInRoot.top
        }
        (control?.let { c -> compose.onNode(SemanticsMatcher("node ${c.id}") { it.id == c.id }) } ?: node).performClick()
    }

    /** The first node that matches in the window on top (a dialog over the screen), preferring one that takes a click. */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction? {
        val all = compose.onAllNodes(matcher)
        val nodes = all.fetchSemanticsNodes(atLeastOneRootRequired = false)
        if (nodes.isEmpty()) return null
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).map { it.id }
        fun rank(n: SemanticsNode): Int {
            var root = n
            while (root.parent != null) root = root.parent!!
            return roots.indexOf(root.id) * 2 + if (n.config.getOrNull(SemanticsActions.OnClick) != null) 1 else 0
        }
        val best = nodes.indices.maxBy { rank(nodes[it]) }
        return all[best]
    }

    /**
     * Scrolls the nearest scrolling parent until [node] is in its view. A scroll animates, so the app's clocks
     * move on after each step (Compose's performScrollTo would wait for frames that this session's paused
     * clock never gives).
     */
    private fun scrollIntoView(node: SemanticsNodeInteraction) {
        fun delta(start: Float, end: Float, from: Float, to: Float) = when {
            start < from -> start - from
            end > to -> minOf(start - from, end - to)
            else -> 0f
        }
        repeat(10) {
            val n = node.fetchSemanticsNode()
            val parent = generateSequence(n.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return
            val view = parent.boundsInRoot
            val at = n.positionInRoot
            val dx = delta(at.x, at.x + n.size.width, view.left, view.right)
            val dy = delta(at.y, at.y + n.size.height, view.top, view.bottom)
            if (dx == 0f && dy == 0f) return
            compose.runOnUiThread { parent.config[SemanticsActions.ScrollBy].action?.invoke(dx, dy) }
            repeat(20) { tick(TICK_MS) }
        }
    }

    /** Replaces what the text field whose label or placeholder reads [field] holds with [text], as selecting all and typing does. */
    private fun type(field: String, text: String) {
        val all = compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true)
        val nodes = all.fetchSemanticsNodes(atLeastOneRootRequired = false)
        val i = nodes.indexOfFirst { n -> texts(n).any { it.contains(field, ignoreCase = true) } }
        check(i >= 0) { "no text field reads \"$field\"" }
        scrollIntoView(all[i])
        all[i].performTextReplacement(text)
    }

    /** Moves the slider beside [label] (the nearest one from the label down) to [value], through its progress action. */
    private fun slide(label: String, value: Float) {
        val text = (find(hasText(label, substring = true, ignoreCase = true)) ?: error("nothing on the screen reads \"$label\""))
            .fetchSemanticsNode().positionInRoot.y
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        val nodes = sliders.fetchSemanticsNodes(atLeastOneRootRequired = false)
        val i = nodes.indices.filter { nodes[it].positionInRoot.y + nodes[it].size.height >= text }
            .minByOrNull { abs(nodes[it].positionInRoot.y - text) } ?: error("no slider beside \"$label\"")
        scrollIntoView(sliders[i])
        sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    }

    /** A finger on the shade: the action whose title reads [text], else the notification whose title or text does. */
    private fun notification(text: String) {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val all = nm.activeNotifications
        all.firstNotNullOfOrNull { n -> n.notification.actions?.firstOrNull { it.title.toString().equals(text, ignoreCase = true) } }
            ?.let { return it.actionIntent.send() }
        val n = all.firstOrNull { describe(it.notification).contains(text, ignoreCase = true) } ?: error("no notification reads \"$text\"")
        n.notification.contentIntent?.send()
        if (n.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(n.tag, n.id)
    }

    /** A fix from the GPS receiver, through the LocationManager. */
    private fun gps(lat: Double, lon: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            // Every fix reports the same 5 m accuracy and no altitude, speed or bearing. Android
            // on a device gives fixes from a GPS receiver whose accuracy varies and which usually
            // carry those values.
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /** [n] more steps on the step counter, which reports the running total since boot. */
    private fun steps(n: Int) {
        val sm = app.getSystemService(SensorManager::class.java)!!
        // The running total starts at zero with the session. On a device, a step counter's total
        // counts every step since boot, so its first reading is seldom zero.
        steps += n
        val event = SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), floatArrayOf(steps))
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
        shadowOf(sm).sendSensorEventToListeners(event)
    }

    /** A tap on the map stand-in at a place, on each map shown. */
    private fun mapTap(lat: Double, lon: Double) {
        val maps = mutableListOf<MapView>()
        onActivity { a -> maps += tree(a.window.decorView).filterIsInstance<MapView>().filter { it.isShown } }
        check(maps.isNotEmpty()) { "no map on the screen" }
        maps.forEach { view -> view.getMapAsync { it.click(LatLng(lat, lon)) } }
    }

    /** [view] and every view below it. */
    private fun tree(view: View): Sequence<View> =
        sequenceOf(view) + if (view is ViewGroup) (0 until view.childCount).asSequence().flatMap { tree(view.getChildAt(it)) } else emptySequence()

    /** The screen as a PNG image, drawn by Robolectric's native graphics. */
    private fun shot(file: File) {
        lateinit var bitmap: Bitmap
        onActivity { a ->
            val v = a.window.decorView
            // Only the activity's own window is drawn, so a dialog or popup that Android shows in
            // a separate window is missing from the image, unlike a screenshot taken on a device.
            bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    /** Lets [ms] pass, in real time for the server and the app's I/O threads and on the app's clocks. */
    private fun settle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, TICK_MS)
            Thread.sleep(step)
            tick(step)
            left -= step
        }
    }

    /** Moves the app's clocks on by [ms]: frames and effects, then the main looper's messages; then the system's part. */
    private fun tick(ms: Long) {
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        layOut()
        runServices()
        runActivities()
        printNotifications()
    }

    /**
     * A Compose view measures and lays out as its window draws, and no dialog window is drawn here: their
     * pending layout is done here, else Compose never gets idle once a dialog is open.
     */
    private fun layOut() {
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList().asSequence().flatMap { tree(it) }
            .filterIsInstance<ViewRootForTest>().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
    }

    /** The system's part for the activities the app starts: its own get MainActivity, others are printed. */
    private fun runActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Android would start each of these intents: another app's activity would open, and an
            // intent naming one of the app's own classes would start that class. Here an intent
            // from the app's package goes to the running activity as a new intent whatever class
            // it names, and another app's intent is only printed.
            if (intent.component?.packageName == app.packageName) open(intent) else println("opens outside the app: ${describe(intent)}")
        }
    }

    /** An activity's intent: its action and component, a chooser's title, its data or type, and a chooser's intent. */
    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action,
        intent.component?.flattenToShortString(),
        intent.getCharSequenceExtra(Intent.EXTRA_TITLE)?.let { "\"$it\"" },
        intent.dataString,
        intent.type,
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "(${describe(it)})" },
    ).joinToString(" ")

    /** A notification's title and text, and its action titles in brackets. */
    private fun describe(n: Notification): String =
        listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT))
            .joinToString(": ") + n.actions.orEmpty().joinToString("") { " [${it.title}]" }

    /** Prints each notification that the app posts, or updates with other texts. */
    private fun printNotifications() {
        val now = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
            .associate { "${it.tag}:${it.id}" to describe(it.notification) }
        now.forEach { (key, text) -> if (shade[key] != text) println("notification: $text") }
        shade.clear()
        shade.putAll(now)
    }

    /** The system's part: starts the services the app asks for and ends those it stops. */
    private fun runServices() {
        val host = shadowOf(app)
        while (true) {
            val intent = host.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(app.classLoader.loadClass(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = host.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.removeAll { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
    }

    private fun printScreen() {
        if (!alive()) return println("-- the app is closed --")
        layOut()
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false)
        println("-- screen --")
        roots.forEachIndexed { i, root ->
            if (i > 0) println("  -- over it: --")
            printNode(root)
        }
    }

    /** One line a node: [x]/[ ] switches, [selected], (icon descriptions), texts, [field contents]. */
    private fun printNode(node: SemanticsNode) {
        val c = node.config
        val parts = mutableListOf<String>()
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { parts += if (it == ToggleableState.On) "[x]" else "[ ]" }
        if (c.getOrNull(SemanticsProperties.Selected) == true) parts += "[selected]"
        c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { parts += "($it)" }
        c.getOrNull(SemanticsProperties.Text)?.forEach { parts += it.text }
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "[${it.text}]" }
        if (parts.isNotEmpty()) println("  " + parts.joinToString(" "))
        node.children.forEach { printNode(it) }
    }

    /** The texts of a node and of all below it. */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    private fun unquote(s: String) = s.removeSurrounding("\"")

    companion object {
        private const val SETTLE_MS = 1500L
        private const val TICK_MS = 50L

        /** Runs the session in a Robolectric sandbox; the arguments may name a command file instead of stdin. */
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("phone.script", it) }
            // Set before RunWarsApp starts Koin, which reads the API base URL.
            val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
            System.setProperty("phone.serverPort", port.toString())
            System.setProperty("runwars.apiBaseUrl", "http://127.0.0.1:$port/v1")
            val result = JUnitCore().run(PhoneSession::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
