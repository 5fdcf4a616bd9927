/*
 * Holds the tunable game settings with their defaults, and builds a changed copy of them from a
 * loose key-value map. fromValues starts from a base set and reads each known snake_case key as a
 * number or a numeric string. When a key is missing or cannot be parsed, the field keeps its base
 * value. Keys starting with "points." or "limits." are merged into copies of the base maps.
 * maxLoopAreaM2 picks the loop area cap for the given world.
 */
package ai.dalvetor.runwars.domain.model

data class GameRules(
    val h3Res: Int = 10,
    val trailStrength: Int = 1,
    val loopStrength: Int = 2,
    val maxStrength: Int = 5,
    val hitTrail: Int = 1,
    val hitLoop: Int = 2,
    val decayDays: Int = 3,
    val cooldownHours: Int = 6,
    val newbieDays: Int = 7,
    val newbieProtectHours: Int = 48,
    // захват петли
    val loopGapM: Double = 50.0,
    val loopErodeM: Double = 15.0,
    val maxLoopAreaM2Foot: Double = 6_000_000.0,
    val maxLoopAreaM2Bike: Double = 60_000_000.0,
    val maxThinRatio: Double = 12.0,
    val trailBufferM: Double = 10.0,
    val trailMinLengthM: Double = 40.0,
    val maxAccuracyM: Double = 50.0,
    val pauseSeconds: Int = 60,
    val segmentGapM: Double = 100.0,
    val simplifyToleranceM: Double = 5.0,
    val points: Map<String, Double> = mapOf(
        "capture_neutral" to 10.0, "capture_steal" to 15.0,
        "reinforce" to 3.0, "hold_daily" to 1.0,
        "arena_multiplier" to 2.0, "front_multiplier" to 1.5,
        "revenge_multiplier" to 1.5, "novelty" to 5.0,
    ),
    val limits: Map<String, Double> = mapOf(
        "activities_with_capture_per_day" to 3.0,
        "recording_hours_per_day" to 12.0,
        "auto_finish_idle_min" to 30.0,
        "min_activity_m" to 200.0,
    ),
) {
    /**
     * The when expression must cover every World value, so it only compiles while FOOT and BIKE
     * are the only cases.
     */
    fun maxLoopAreaM2(world: World): Double = when (world) {
        World.FOOT -> maxLoopAreaM2Foot
        World.BIKE -> maxLoopAreaM2Bike
    }

    companion object {
        /** Мерж значений поверх base. Неизвестные/битые ключи молча пропускаются. */
        fun fromValues(values: Map<String, Any?>, base: GameRules = GameRules()): GameRules {
            // These are new mutable copies, so merged keys never change the base maps. Keys that
            // base lacks are added, so "points.bonus" set to 4 adds an entry "bonus" with 4.0.
            val points = base.points.toMutableMap()
            val limits = base.limits.toMutableMap()
            // Both Number values and numeric strings parse. A missing key, a non-numeric string
            // such as "abc", or any other type gives null.
            fun num(key: String): Double? = when (val v = values[key]) {
                is Number -> v.toDouble()
                is String -> v.toDoubleOrNull()
                else -> null
            }
            // Fractional values are truncated toward zero, so an h3_res of "9.7" becomes 9.
            fun int(key: String, def: Int) = num(key)?.toInt() ?: def
            fun dbl(key: String, def: Double) = num(key) ?: def

            // A prefixed key whose value does not parse leaves the existing map entry unchanged.
            values.forEach { (key, _) ->
                if (key.startsWith("points.")) num(key)?.let { points[key.removePrefix("points.")] = it }
                if (key.startsWith("limits.")) num(key)?.let { limits[key.removePrefix("limits.")] = it }
            }

            // Fields that have no key below, such as maxThinRatio or trailBufferM, always keep the
            // base value.
            return base.copy(
                h3Res = int("h3_res", base.h3Res),
                trailStrength = int("trail_strength", base.trailStrength),
                loopStrength = int("loop_strength", base.loopStrength),
                maxStrength = int("max_strength", base.maxStrength),
                hitTrail = int("hit_trail", base.hitTrail),
                hitLoop = int("hit_loop", base.hitLoop),
                decayDays = int("decay_days", base.decayDays),
                cooldownHours = int("cooldown_hours", base.cooldownHours),
                newbieDays = int("newbie_days", base.newbieDays),
                newbieProtectHours = int("newbie_protect_hours", base.newbieProtectHours),
                loopGapM = dbl("loop_gap_m", base.loopGapM),
                loopErodeM = dbl("loop_erode_m", base.loopErodeM),
                maxLoopAreaM2Foot = dbl("max_loop_area_m2.foot", base.maxLoopAreaM2Foot),
                maxLoopAreaM2Bike = dbl("max_loop_area_m2.bike", base.maxLoopAreaM2Bike),
                points = points,
                limits = limits,
            )
        }
    }
}
