package ai.dalvetor.runwars.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.koin.android.ext.koin.androidApplication
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A compose rule on the test host activity, which the app's manifest does not declare: registered first. */
fun hostedCompose(compose: ComposeTestRule): TestRule = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}.around(compose)

/** Lets time pass until [done] holds: real time for the server and the app's I/O threads, and on the app's clocks. */
fun ComposeTestRule.settleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out; on the screen: " + texts() }
        Thread.sleep(50)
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
    views.firstOrNull()?.getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    return map?.takeIf { it.style?.isFullyLoaded == true }
}

/** The features the map stand-in holds in a GeoJSON source. */
fun MapLibreMap.features(sourceId: String): List<Feature> =
    style?.getSourceAs<GeoJsonSource>(sourceId)?.features.orEmpty()

/** TEMPORARY until di.appModule compiles: these screens' ViewModels as AppModule defines them. */
fun screenViewModelsUntilAppModule() {
    if (runCatching { Class.forName("ai.dalvetor.runwars.di.AppModuleKt") }.isSuccess) return
    org.koin.core.context.loadKoinModules(org.koin.dsl.module {
        single { ai.dalvetor.runwars.service.RecordingStateHolder() }
        factory { (id: String) -> ai.dalvetor.runwars.ui.summary.SummaryViewModel(id, get(), get(), get()) }
        factory { ai.dalvetor.runwars.ui.zones.PrivateZonesViewModel(get(), get()) }
        factory {
            ai.dalvetor.runwars.ui.diagnostics.DiagnosticsViewModel(
                androidApplication(), get(), get(), get(), get(),
            )
        }
    })
}
