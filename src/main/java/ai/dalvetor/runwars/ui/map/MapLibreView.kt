/*
 * Puts a MapLibre MapView inside Compose and keeps it in step with the host lifecycle. The view is
 * created once per composition and gets onCreate at once. Start, resume, pause and stop events and
 * low-memory callbacks are forwarded while the composable is shown. Leaving composition
 * unregisters both and destroys the view. A remembered flag ensures the controller is attached
 * only the first time a style is available.
 */
package ai.dalvetor.runwars.ui.map

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.maplibre.android.maps.MapView

/**
 * Hosts a MapLibre [MapView] in Compose and forwards the screen's lifecycle to it. The controller is
 * attached once, when [styleJson] first arrives; [onReady] fires when that style has loaded.
 */
@Composable
fun MapLibreView(
    controller: MapController,
    styleJson: String?,
    modifier: Modifier = Modifier,
    onReady: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // remember keeps a single MapView across recompositions. onCreate gets null because no saved
    // state is restored.
    val mapView = remember { MapView(context).apply { onCreate(null) } }
    var attached by remember { mutableStateOf(false) }

    // onDispose removes both registrations and then destroys the view, so the view must not be
    // used after that.
    DisposableEffect(lifecycle, mapView) {
        // A new Lifecycle observer is brought up to the current state, so the view gets onStart
        // and onResume even when the screen is already resumed. Create and destroy are handled by
        // remember and onDispose instead.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        // Only onLowMemory is forwarded; configuration changes and trim levels are ignored.
        val memory = object : ComponentCallbacks2 {
            override fun onConfigurationChanged(newConfig: Configuration) = Unit
            @Deprecated("Deprecated in Java")
            override fun onLowMemory() = mapView.onLowMemory()
            override fun onTrimMemory(level: Int) = Unit
        }
        lifecycle.addObserver(observer)
        context.registerComponentCallbacks(memory)
        onDispose {
            lifecycle.removeObserver(observer)
            context.unregisterComponentCallbacks(memory)
            mapView.onDestroy()
        }
    }

    // attach adds its listeners on every call, so it runs once only.
    LaunchedEffect(styleJson) {
        // Style values that arrive later rerun this effect but find attached already true, so they
        // do nothing.
        if (styleJson != null && !attached) {
            attached = true
            controller.attach(mapView, styleJson, onReady)
        }
    }

    // The factory returns the remembered view instead of building a new one.
    AndroidView(factory = { mapView }, modifier = modifier)
}
