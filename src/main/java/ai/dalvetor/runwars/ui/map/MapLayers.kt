/*
 * Holds fixed string ids for MapLibre sources and layers, plus a starting coordinate. Each SRC_
 * constant names a source and the L_ constants name the layers that draw it; four sources have a
 * fill and a line layer, and the puck has two layers.
 */
package ai.dalvetor.runwars.ui.map

import org.maplibre.android.geometry.LatLng

/**
 * Идентификаторы источников и слоёв MapLibre и стартовая точка карты.
 */
object MapLayers {
    const val SRC_OWNERSHIP = "rw-ownership"
    const val L_OWNERSHIP_FILL = "rw-ownership-fill"
    const val L_OWNERSHIP_LINE = "rw-ownership-line"

    const val SRC_DISTRICTS = "rw-districts"
    const val L_DISTRICTS_FILL = "rw-districts-fill"
    const val L_DISTRICTS_LINE = "rw-districts-line"

    const val SRC_ARENAS = "rw-arenas"
    const val L_ARENAS_FILL = "rw-arenas-fill"
    const val L_ARENAS_LINE = "rw-arenas-line"

    const val SRC_ZONES = "rw-zones"
    const val L_ZONES_FILL = "rw-zones-fill"
    const val L_ZONES_LINE = "rw-zones-line"

    const val SRC_FOCUS = "rw-focus"
    const val L_FOCUS = "rw-focus-line"

    const val SRC_PREVIEW = "rw-preview"
    const val L_PREVIEW = "rw-preview-fill"

    const val SRC_HEAT = "rw-heat"
    const val L_HEAT = "rw-heat-line"

    const val SRC_TRACK = "rw-track"
    const val L_TRACK = "rw-track-line"

    const val SRC_PUCK = "rw-puck"
    const val L_PUCK = "rw-puck"
    const val L_PUCK_HALO = "rw-puck-halo"

    /**
     * LatLng takes latitude first, the reverse of the longitude-first order MapGeo passes to
     * GeoJSON.
     */
    val RYAZAN: LatLng = LatLng(54.6296, 39.7425)
}
