package ai.dalvetor.runwars.domain.model

/** One raw GPS fix. */
data class TrackPoint(
    val tsMs: Long,
    val lat: Double,
    val lon: Double,
    val accuracyM: Double,
    val altitudeM: Double = 0.0,
    val speedMps: Double = 0.0,
    val bearing: Double = 0.0,
    val mock: Boolean = false,
    /** Cumulative step counter at this fix. */
    val stepsCum: Int = 0,
)
