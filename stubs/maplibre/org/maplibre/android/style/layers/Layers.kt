// Stand-in for the MapLibre map renderer, whose native library cannot load on this machine: only the
// members this project calls. It draws nothing; it keeps what the app sets so tests can read it back.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** A named layout or paint property and its value (a constant or an [Expression]). */
class PropertyValue<T>(val name: String, val value: T) {
    override fun toString() = "$name=$value"
}

/** A style layer drawing one source; keeps the properties set on it. */
open class Layer internal constructor(val id: String, val sourceId: String?) {
    private val props = LinkedHashMap<String, Any?>()

    /** The properties set so far, by name. */
    val properties: Map<String, Any?> get() = props.toMap()

    val visibility: PropertyValue<String>
        get() = PropertyValue("visibility", props["visibility"] as? String ?: "visible")

    /**
     * This only records each value under its name; MapLibre hands each property to the native
     * layer, which draws the map with it.
     */
    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { props[it.name] = it.value }
    }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): FillLayer = apply { setProperties(*properties) }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): CircleLayer = apply { setProperties(*properties) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): SymbolLayer = apply { setProperties(*properties) }
}

object PropertyFactory {
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)

    @JvmStatic fun fillColor(value: String) = PropertyValue<Any>("fill-color", value)
    @JvmStatic fun fillColor(value: Expression) = PropertyValue<Any>("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue<Any>("fill-opacity", value)
    @JvmStatic fun fillOpacity(value: Expression) = PropertyValue<Any>("fill-opacity", value)
    @JvmStatic fun fillAntialias(value: Boolean) = PropertyValue("fill-antialias", value)

    @JvmStatic fun lineColor(value: String) = PropertyValue<Any>("line-color", value)
    @JvmStatic fun lineColor(value: Expression) = PropertyValue<Any>("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineDasharray(value: Array<Float>) = PropertyValue("line-dasharray", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)

    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleOpacity(value: Float) = PropertyValue("circle-opacity", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
}
