// Stand-in for the MapLibre map renderer, whose native library cannot load on this machine: only the
// members this project calls. It draws nothing; it keeps what the app sets so tests can read it back.
package org.maplibre.android.style.expressions

/** A style expression, kept as its operator and arguments. */
class Expression(val operator: String, vararg val arguments: Any) {
    override fun toString(): String =
        (listOf("\"$operator\"") + arguments.map { if (it is String) "\"$it\"" else it.toString() })
            .joinToString(", ", "[", "]")

    override fun equals(other: Any?) = other is Expression && other.toString() == toString()
    override fun hashCode() = toString().hashCode()

    companion object {
        @JvmStatic fun get(key: String) = Expression("get", key)
        @JvmStatic fun toColor(input: Expression) = Expression("to-color", input)
        @JvmStatic fun toNumber(input: Expression) = Expression("to-number", input)
    }
}
