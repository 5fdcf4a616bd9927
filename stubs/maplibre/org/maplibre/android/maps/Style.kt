// Stand-in for the MapLibre map renderer, whose native library cannot load on this machine: only the
// members this project calls. It draws nothing; it keeps what the app sets so tests can read it back.
package org.maplibre.android.maps

import org.json.JSONObject
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.Source

/** A map style: its sources and its layers in drawing order (the style JSON's own ones first). */
class Style internal constructor(json: String?) {
    private val sources = LinkedHashMap<String, Source>()
    private val layerList = mutableListOf<Layer>()

    var isFullyLoaded = false
        internal set

    val layers: List<Layer> get() = layerList.toList()

    init {
        val root = json?.let { JSONObject(it) }
        // Every source named in the JSON becomes a plain Source whatever its type, whereas
        // MapLibre gives a typed one such as a GeoJsonSource.
        root?.optJSONObject("sources")?.keys()?.forEach { sources[it] = Source(it) }
        val arr = root?.optJSONArray("layers")
        for (i in 0 until (arr?.length() ?: 0)) {
            val l = arr!!.getJSONObject(i)
            val id = l.getString("id")
            val src = l.optString("source").ifEmpty { null }
            layerList += when (l.optString("type")) {
                "fill" -> FillLayer(id, src.orEmpty())
                "line" -> LineLayer(id, src.orEmpty())
                "circle" -> CircleLayer(id, src.orEmpty())
                "symbol" -> SymbolLayer(id, src.orEmpty())
                else -> Layer(id, src)
            }
        }
    }

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    fun addSource(source: Source) {
        // A duplicate id fails here with IllegalStateException; MapLibre throws
        // CannotAddSourceException, and CannotAddLayerException for layers.
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun addLayer(layer: Layer) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layerList += layer
    }

    fun addLayerBelow(layer: Layer, below: String) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        val at = layerList.indexOfFirst { it.id == below }
        if (at < 0) layerList += layer else layerList.add(at, layer)
    }

    class Builder {
        private var json: String? = null
        fun fromJson(styleJson: String) = apply { json = styleJson }
        internal fun build() = Style(json)
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
