/*
 * Wraps one MapLibre map and its overlay. attach receives the map asynchronously, sets gestures
 * and the starting camera, and wires the click and camera-idle listeners. It then loads a style
 * from JSON and creates a fixed set of GeoJSON sources and layers. Data sent through setData,
 * setTrack or setPuck before the style is fully loaded is held in pending by source id and
 * replayed in the style callback, just before the ready handler runs. Camera and visibility
 * helpers do nothing while the map or style is still null.
 */
package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.domain.geo.GeoPoint
import android.util.Log
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

/** Thin imperative wrapper over MapLibre: style, click, camera, overlay sources. */
class MapController {

    /**
     * Null until getMapAsync delivers the map, and only this class assigns it.
     */
    var map: MapLibreMap? = null
        private set
    /**
     * Set in the setStyle callback. Together with isFullyLoaded, it decides whether setData
     * applies an update at once or parks it.
     */
    private var style: Style? = null
    /**
     * Read at click time. While it is null, the click listener returns false, so the event is not
     * consumed.
     */
    private var clickHandler: ((LatLng, Feature?) -> Unit)? = null
    private var idleHandler: (() -> Unit)? = null
    private var readyHandler: (() -> Unit)? = null

    // Data updates that arrive before the style has loaded are parked here and flushed on ready.
    private val pending = LinkedHashMap<String, FeatureCollection>()

    /**
     * A null style yields false, so this stays false until the style callback has run and the
     * style reports fully loaded.
     */
    val isReady: Boolean get() = style?.isFullyLoaded == true

    /**
     * onReady is stored before the async request so the later style callback can invoke it. A
     * second attach replaces it.
     */
    fun attach(mapView: MapView, styleJson: String, onReady: () -> Unit) {
        readyHandler = onReady
        mapView.getMapAsync { m ->
            map = m
            // With rotation and tilt disabled, the camera stays north-up and flat.
            m.uiSettings.apply {
                isCompassEnabled = false
                isLogoEnabled = false
                isAttributionEnabled = true
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
            }
            // Initial centre.
            if (m.cameraPosition.zoom < 3.0) {
                // The camera is moved to MapLayers.RYAZAN at zoom 11.5 only when the map starts
                // zoomed out below 3. A position that is already zoomed in is kept.
                m.cameraPosition = CameraPosition.Builder()
                    .target(MapLayers.RYAZAN).zoom(11.5).build()
            }
            // Returning true marks the click as handled.
            m.addOnMapClickListener { latLng ->
                val handler = clickHandler ?: return@addOnMapClickListener false
                // The click is converted to screen pixels because queryRenderedFeatures takes a
                // screen point.
                val screen = m.projection.toScreenLocation(latLng)
                // Ownership fill is queried first, and the districts fill only if that finds
                // nothing, so a spot covered by both reports the ownership feature. hit is null
                // when neither layer has a feature there.
                val hit = m.queryRenderedFeatures(screen, "rw-ownership-fill")
                    .firstOrNull() ?: m.queryRenderedFeatures(screen, "rw-districts-fill")
                    .firstOrNull()
                handler(latLng, hit)
                true
            }
            // idleHandler is looked up on every idle event, so a handler set after attach still
            // receives events.
            m.addOnCameraIdleListener { idleHandler?.invoke() }

            // Sources and layers can only be added once the style has loaded, so the overlay is
            // installed inside this callback.
            m.setStyle(Style.Builder().fromJson(styleJson)) { loadedStyle ->
                style = loadedStyle
                // An install failure is only logged, so pending data is still flushed and onReady
                // still runs. Sources that were not created are skipped, because getSourceAs
                // returns null for them.
                runCatching { installOverlay(loadedStyle) }
                    .onFailure { Log.w("MapController", "overlay install failed", it) }
                // Flush anything set before readiness.
                pending.forEach { (sourceId, fc) ->
                    loadedStyle.getSourceAs<GeoJsonSource>(sourceId)?.setGeoJson(fc)
                }
                // Clearing after the flush means a later style load does not replay stale data.
                pending.clear()
                readyHandler?.invoke()
            }
        }
    }

    fun setOnClick(handler: (LatLng, Feature?) -> Unit) { clickHandler = handler }
    fun setOnCameraIdle(handler: () -> Unit) { idleHandler = handler }

    /**
     * A later call for the same source id overwrites the parked value, so only the newest
     * collection per source is replayed.
     */
    fun setData(sourceId: String, collection: FeatureCollection) {
        val st = style
        if (st != null && st.isFullyLoaded) {
            // An unknown source id is ignored without error.
            st.getSourceAs<GeoJsonSource>(sourceId)?.setGeoJson(collection)
        } else {
            pending[sourceId] = collection
        }
    }

    /**
     * Fewer than two points cannot form a line, so 0 or 1 points clear the track. For example, 3
     * points produce one line feature.
     */
    fun setTrack(points: List<GeoPoint>) =
        setData("rw-track",
            if (points.size < 2) MapGeo.empty else MapGeo.collection(listOf(MapGeo.line(points))))

    /**
     * The puck is cleared when either coordinate is null.
     */
    fun setPuck(lat: Double?, lon: Double?) =
        setData("rw-puck",
            if (lat != null && lon != null) MapGeo.collection(listOf(MapGeo.point(lat, lon)))
            else MapGeo.empty)

    /**
     * Does nothing when the style is null or the layer id is not in the style.
     */
    fun setLayerVisible(layerId: String, visible: Boolean) {
        style?.getLayer(layerId)?.setProperties(
            PropertyFactory.visibility(if (visible) "visible" else "none")
        )
    }

    fun moveTo(lat: Double, lon: Double, zoom: Double = 14.0, animate: Boolean = true) {
        val m = map ?: return
        val update = CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), zoom)
        // Animated moves take 600 ms, while moveCamera jumps at once.
        if (animate) m.animateCamera(update, 600) else m.moveCamera(update)
    }

    /**
     * paddingPx insets the bounds by that many pixels from each edge of the view.
     */
    fun fitBounds(bounds: LatLngBounds, paddingPx: Int = 80) {
        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx), 600)
    }

    /**
     * Null while no map is attached.
     */
    fun visibleBounds(): LatLngBounds? = map?.projection?.visibleRegion?.latLngBounds
    /**
     * Returns 0.0 before attach, which callers cannot tell apart from a real zoom of 0.
     */
    fun zoom(): Double = map?.cameraPosition?.zoom ?: 0.0

    private fun installOverlay(s: Style) {
        // Every source is created up front, empty, so that the flush in attach and later setData
        // calls find a target.
        val allOverlaySources = listOf(
            "rw-ownership", "rw-districts", "rw-arenas",
            "rw-heat", "rw-preview", "rw-track",
            "rw-zones", "rw-puck", "rw-focus",
        )
        allOverlaySources.forEach { id ->
            if (s.getSource(id) == null) {
                s.addSource(GeoJsonSource(id, MapGeo.empty))
            }
        }

        // Overlay goes under the first symbol (label) layer, if there is one.
        val beforeLabels = s.layers.firstOrNull { it is SymbolLayer }?.id
        // Inserts each layer just below the first label layer so labels stay readable above the
        // overlay, or on top if the style has no symbol layer. Layers added through here keep call
        // order, so each one draws above the ones before it.
        fun add(layer: Layer) {
            if (beforeLabels != null) s.addLayerBelow(layer, beforeLabels) else s.addLayer(layer)
        }

        // --- Ownership / districts / arenas / heat / preview / zones --------------------------
        val colorExpr = Expression.toColor(Expression.get("color"))
        // Data-driven: each feature supplies its own color and opacity properties, shared by the
        // district, ownership and preview layers.
        val opacityExpr = Expression.toNumber(Expression.get("opacity"))

        // Added first among the below-label layers, so district fills lie under the ownership
        // fills.
        add(FillLayer("rw-districts-fill", "rw-districts").withProperties(
            PropertyFactory.fillColor(colorExpr),
            PropertyFactory.fillOpacity(opacityExpr),
        ))
        add(FillLayer("rw-ownership-fill", "rw-ownership").withProperties(
            PropertyFactory.fillColor(colorExpr),
            PropertyFactory.fillOpacity(opacityExpr),
            PropertyFactory.fillAntialias(true),
        ))
        add(LineLayer("rw-ownership-line", "rw-ownership").withProperties(
            PropertyFactory.lineColor(colorExpr),
            PropertyFactory.lineWidth(0.6f),
            PropertyFactory.lineOpacity(0.7f),
        ))
        add(FillLayer("rw-arenas-fill", "rw-arenas").withProperties(
            PropertyFactory.fillColor("#FFB020"),
            PropertyFactory.fillOpacity(0.08f),
        ))
        add(LineLayer("rw-arenas-line", "rw-arenas").withProperties(
            PropertyFactory.lineColor("#FFB020"),
            PropertyFactory.lineWidth(1.5f),
            PropertyFactory.lineDasharray(arrayOf(2f, 2f)),
        ))
        add(LineLayer("rw-heat-line", "rw-heat").withProperties(
            PropertyFactory.lineColor("#FF3D7F"),
            PropertyFactory.lineWidth(2f),
            PropertyFactory.lineOpacity(0.9f),
        ))
        add(FillLayer("rw-preview-fill", "rw-preview").withProperties(
            PropertyFactory.fillColor(colorExpr),
            PropertyFactory.fillOpacity(opacityExpr),
        ))
        add(FillLayer("rw-zones-fill", "rw-zones").withProperties(
            PropertyFactory.fillColor("#2EE6FF"),
            PropertyFactory.fillOpacity(0.12f),
        ))
        add(LineLayer("rw-zones-line", "rw-zones").withProperties(
            PropertyFactory.lineColor("#2EE6FF"),
            PropertyFactory.lineWidth(1.5f),
        ))

        // --- District borders on top -----------------------------------------------------------
        s.addLayer(LineLayer("rw-districts-line", "rw-districts").withProperties(
            PropertyFactory.lineColor(colorExpr),
            PropertyFactory.lineWidth(2f),
            PropertyFactory.lineOpacity(0.9f),
        ))

        // --- Live track ------------------------------------------------------------------------
        s.addLayer(LineLayer("rw-track-line", "rw-track").withProperties(
            PropertyFactory.lineColor("#B6FF3B"),
            PropertyFactory.lineWidth(4f),
            PropertyFactory.lineOpacity(0.9f),
            PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"),
        ))

        // --- Focused district outline ----------------------------------------------------------
        s.addLayer(LineLayer("rw-focus-line", "rw-focus").withProperties(
            PropertyFactory.lineColor("#F2F6FA"),
            PropertyFactory.lineWidth(3f),
        ))

        // --- Player puck ----------------------------------------------------------------------
        s.addLayer(CircleLayer("rw-puck-halo", "rw-puck").withProperties(
            PropertyFactory.circleColor("#2EE6FF"),
            PropertyFactory.circleOpacity(0.25f),
            PropertyFactory.circleRadius(16f),
        ))
        // The district borders, track, focus outline, halo and this dot all use addLayer directly,
        // so they sit above labels. Added last, this dot with its white stroke draws over the 16
        // px halo, and both read the rw-puck source that setPuck fills.
        s.addLayer(CircleLayer("rw-puck", "rw-puck").withProperties(
            PropertyFactory.circleColor("#2EE6FF"),
            PropertyFactory.circleRadius(6f),
            PropertyFactory.circleStrokeColor("#FFFFFF"),
            PropertyFactory.circleStrokeWidth(2f),
        ))
    }
}
