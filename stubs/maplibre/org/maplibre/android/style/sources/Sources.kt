// Stand-in for the MapLibre map renderer, whose native library cannot load on this machine: only the
// members this project calls. It draws nothing; it keeps what the app sets so tests can read it back.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

/** A source of map data, by id. */
open class Source(val id: String)

/** A source of GeoJSON features; keeps the last collection set on it. */
class GeoJsonSource(id: String, features: FeatureCollection? = null) : Source(id) {
    var features: List<Feature> = features?.features().orEmpty()
        private set

    fun setGeoJson(collection: FeatureCollection) {
        features = collection.features().orEmpty()
    }
}
