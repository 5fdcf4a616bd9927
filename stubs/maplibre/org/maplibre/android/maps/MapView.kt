// Stand-in for the MapLibre map renderer, whose native library cannot load on this machine: only the
// members this project calls. It draws nothing; it keeps what the app sets so tests can read it back.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

/** The map's view: a plain background; the map itself is handed out through [getMapAsync]. */
class MapView(context: Context) : View(context) {
    private val main = Handler(Looper.getMainLooper())
    private var map: MapLibreMap? = null

    init {
        setBackgroundColor(Color.rgb(0x0E, 0x11, 0x16))
    }

    /** Hands over the map on the main thread, after the current call returns, as the renderer does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        val m = map ?: MapLibreMap(this).also { map = it }
        main.post { callback.onMapReady(m) }
    }

    /**
     * These calls do nothing here, and onDestroy only drops posted callbacks; MapLibre's MapView
     * uses them to drive its renderer's life.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() {
        main.removeCallbacksAndMessages(null)
    }

    internal fun later(action: () -> Unit) {
        main.post(action)
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
