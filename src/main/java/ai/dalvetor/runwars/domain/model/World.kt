package ai.dalvetor.runwars.domain.model

/** Capture world of an activity, with its wire name and max speed. */
enum class World(val wire: String, val maxSpeedKmh: Double) {
    /**
     * Jump limit example: FOOT gives 25 * 3 / 3.6 ≈ 20.8 m/s, BIKE 50 m/s.
     */
    FOOT("foot", 25.0),
    BIKE("bike", 60.0);

    /** Max plausible speed for a jump between consecutive fixes, a 3x margin on max speed (m/s). */
    val jumpSpeedMps: Double get() = maxSpeedKmh * 3.0 / 3.6

    companion object {
        /**
         * A null or unknown wire name falls back to FOOT.
         */
        fun fromWire(value: String?): World = entries.firstOrNull { it.wire == value } ?: FOOT
    }
}
