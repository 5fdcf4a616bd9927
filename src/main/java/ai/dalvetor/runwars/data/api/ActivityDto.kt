/*
 * Models one activity decoded from JSON, mapping snake_case keys to properties and defaulting all
 * but id so sparse payloads still decode.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A missing id fails decoding, while a missing world or status becomes "foot" or "processing".
 */
@Serializable
data class ActivityDto(
  val id: String,
  val world: String = "foot",
  val status: String = "processing",
  @SerialName("started_at") val startedAt: String? = null,
  @SerialName("finished_at") val finishedAt: String? = null,
  @SerialName("distance_m") val distanceM: Double? = null,
  @SerialName("duration_s") val durationS: Long? = null,
  @SerialName("moving_s") val movingS: Long? = null,
  @SerialName("avg_speed_kmh") val avgSpeedKmh: Double? = null,
  val steps: Int? = null,
  val trust: Int? = null,
  val verdict: String? = null,
  val reasons: List<ReasonDto> = emptyList(),
  val captures: CapturesDto? = null,
  val loops: List<LoopDto> = emptyList(),
  @SerialName("track_geojson") val trackGeojson: JsonElement? = null,
  @SerialName("share_token") val shareToken: String? = null,
  @SerialName("season_id") val seasonId: String? = null,
) {
  /**
   * True once a verdict exists or the status is terminal: status "processing" with a null verdict
   * gives false, while "rejected" gives true.
   */
  val isProcessed: Boolean
    get() = verdict != null || status in TERMINAL_STATUSES

  companion object {
    /**
     * Compared exactly, so "Validated" is not terminal.
     */
    val TERMINAL_STATUSES = setOf("validated", "suspicious", "quarantined", "rejected", "cancelled")
  }
}
