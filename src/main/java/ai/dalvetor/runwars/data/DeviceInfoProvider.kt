package ai.dalvetor.runwars.data

interface DeviceInfoProvider {
    /**
     * Suspending, so call it from a coroutine; the other values are plain properties.
     */
    suspend fun deviceId(): String
    val model: String
    val osVersion: String
    val appVersion: String

    /** Accept-Language header value for API requests. */
    fun acceptLanguage(): String
}
