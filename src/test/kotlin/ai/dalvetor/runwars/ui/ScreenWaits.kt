/*
 * Provides polling helpers for screen tests that need both real time and emulated time to move.
 * settleUntil sleeps while advancing the compose clock and the main looper together. texts and
 * shows read the unmerged semantics tree. loadedMap finds the first MapView in an activity's view
 * tree and returns its map once the style has loaded. features reads a GeoJSON source.
 */
package ai.dalvetor.runwars.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets time pass until [done] holds: real time for the server and the app's I/O threads, and on the app's clocks. */
fun ComposeTestRule.settleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // On timeout, the failure lists every text on screen.
        check(System.currentTimeMillis() < end) { "timed out; on the screen: " + texts() }
        Thread.sleep(50)
        // Each turn moves real time, the compose clock and the looper's clock by 50 ms alike.
        mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

private fun ComposeTestRule.texts(): List<String> =
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false)
        .flatMap { root -> generateSequence(listOf(root)) { it.flatMap { n -> n.children }.ifEmpty { null } }.flatten() }
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

fun ComposeTestRule.shows(matcher: SemanticsMatcher): Boolean =
    onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

/** The map stand-in shown by [activity], once its style has loaded. */
fun loadedMap(activity: Activity): MapLibreMap? {
    val views = mutableListOf<MapView>()
    fun collect(v: View) {
        if (v is MapView) views += v
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
    }
    collect(activity.window.decorView)
    var map: MapLibreMap? = null
    // The callback runs on the main looper; idling it lets map be set before it is read.
    views.firstOrNull()?.getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    // Null until the style is fully loaded, so callers poll until a map appears.
    return map?.takeIf { it.style?.isFullyLoaded == true }
}

/** The features the map stand-in holds in a GeoJSON source. */
fun MapLibreMap.features(sourceId: String): List<Feature> =
    style?.getSourceAs<GeoJsonSource>(sourceId)?.features.orEmpty()
