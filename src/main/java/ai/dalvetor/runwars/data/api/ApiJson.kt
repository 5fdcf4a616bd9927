/*
 * Supplies one shared Json setup, and the API client decodes server error bodies with it.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.json.Json

/**
 * The one JSON configuration of the API: unknown keys are ignored (every DTO is partial) and null
 * optionals are left out of the encoded output.
 */
object ApiJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        // A JSON null for a non-nullable field that has a default yields that default.
        coerceInputValues = true
        isLenient = true
    }
}
