// Stand-in for the MapLibre map renderer, whose native library cannot load on this machine: only the
// members this project calls. It draws nothing; it keeps what the app sets so tests can read it back.
package org.maplibre.android

import android.content.Context

/** The renderer's one-time initialisation; the stand-in has nothing to load. */
class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
