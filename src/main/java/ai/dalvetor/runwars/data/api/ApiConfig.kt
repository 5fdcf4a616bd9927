package ai.dalvetor.runwars.data.api

/** Backend endpoint config. */
data class ApiConfig(
    val baseUrl: String,
    val debug: Boolean,
)
