package ai.dalvetor.runwars.data.api

import kotlinx.serialization.json.JsonObject

/**
 * Parsed backend error. `code` is the backend's error string, `status` the HTTP
 * status. `details` carries code-specific context (e.g., `expected_seq`).
 */
class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val details: JsonObject? = null,
) : Exception(message) {

    /** True for transport failures (no HTTP response). */
    val isNetwork: Boolean get() = status == 0

    /**
     * HTTP 401. `isPermanent` leaves out 401, along with 408, 425, 429 and a 409 that carries
     * `expected_seq`, so none of these count as permanent.
     */
    val isUnauthorized: Boolean get() = status == 401

    /** HTTP 409. */
    val isConflict: Boolean get() = status == 409

    /** HTTP 426: the app is too old. */
    val isUpgradeRequired: Boolean get() = status == 426

    /** A permanent client error (4xx) that retrying will never fix. */
    val isPermanent: Boolean
        get() = status in 400..499 && status !in setOf(401, 408, 425, 429) &&
            !(status == 409 && expectedSeq != null)

    /** `expected_seq` from the error details, if present. */
    val expectedSeq: Int? get() = details.int("expected_seq")
}
