package ai.dalvetor.runwars.data.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** The primitive's content under [key]; null for a missing key, JSON null or a non-primitive. */
fun JsonObject?.str(key: String): String? = (this?.get(key) as? JsonPrimitive)?.contentOrNull

/** The integer under [key]; null when missing or not an integer. */
fun JsonObject?.int(key: String): Int? = (this?.get(key) as? JsonPrimitive)?.intOrNull

/** A title's name: the `name` of an object, or the string itself, else null. */
fun JsonElement.nameOrSelf(): String? = when (this) {
    is JsonObject -> str("name")
    is JsonPrimitive -> if (isString) content else null
    else -> null
}
