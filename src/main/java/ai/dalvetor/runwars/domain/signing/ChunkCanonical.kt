package ai.dalvetor.runwars.domain.signing

import ai.dalvetor.runwars.domain.model.TrackPoint
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest

/**
 * Chunk/finish canonicalization and digest.
 *
 * Rules:
 *   - a point is a fixed 9-tuple [tsMs, lat, lon, accuracyM, altitudeM, speedMps, bearing, mock, stepsCum]
 *   - coordinates are 6-dp, accuracy/altitude/bearing 1-dp, speed 2-dp, decimal notation
 *   - `mock` is a 0/1 integer, not a JSON boolean
 *   - the digest is SHA-256 lowercase-hex over the pointsJson string
 *   - bearing is always written so the array shape is identical for every point
 */
object ChunkCanonical {

    /** One point as its canonical JSON array. */
    fun pointJson(p: TrackPoint): String {
        // Field order and precision feed the digest, so any change alters every signed payload.
        val sb = StringBuilder(96)
        sb.append('[').append(p.tsMs).append(',')
        sb.append(dec(p.lat, 6)).append(',')
        sb.append(dec(p.lon, 6)).append(',')
        sb.append(dec(p.accuracyM, 1)).append(',')
        sb.append(dec(p.altitudeM, 1)).append(',')
        sb.append(dec(p.speedMps, 2)).append(',')
        sb.append(dec(p.bearing, 1)).append(',')
        sb.append(if (p.mock) 1 else 0).append(',')
        sb.append(p.stepsCum).append(']')   // 9 fields
        return sb.toString()
    }

    /** A chunk's pointsJson — the JSON array of point arrays. */
    fun pointsJson(points: List<TrackPoint>): String =
        points.joinToString(prefix = "[", postfix = "]", separator = ",") { pointJson(it) }

    /** The chunk signing payload: `<activityId>:<seq>:<sha256Hex(pointsJson)>`. */
    fun chunkPayload(activityId: String, seq: Int, pointsJson: String): String =
        "$activityId:$seq:${sha256Hex(pointsJson)}"

    /** The finish payload: `<activityId>:finish:<lastSeq>:<finishedAt>` (finishedAt as an ISO-8601 string). */
    fun finishPayload(activityId: String, lastSeq: Int, finishedAtIso: String): String =
        "$activityId:finish:$lastSeq:$finishedAtIso"

    /** SHA-256 of [text] as lowercase hex. */
    fun sha256Hex(text: String): String {
        // Explicit UTF-8 keeps the digest independent of the platform default charset.
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(64)
        for (b in digest) {
            // Masking makes the byte unsigned; without it, toHexString of a negative byte gives
            // eight hex digits.
            val v = b.toInt() and 0xFF
            // toHexString drops the leading zero, so 0x0A would be "a"; padding keeps the output
            // at 64 characters.
            if (v < 0x10) sb.append('0')
            sb.append(Integer.toHexString(v))
        }
        return sb.toString()
    }

    /** Render [value] rounded half-up to at most [scale] decimal places, trailing zeros stripped,
     *  no scientific notation, `-0` folded to `0`, and a trailing `.0` added on a whole number.
     *  NaN and infinities render as `0.0`. */
    fun dec(value: Double, scale: Int): String {
        // The BigDecimal constructor throws on NaN and infinities, so they are caught first.
        if (value.isNaN() || value.isInfinite()) return "0.0"
        // BigDecimal(value) uses the exact binary value, so 0.15 at scale 1 gives "0.1".
        // toPlainString turns the stripped 1E+1 back into "10".
        var s = BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        if (s == "-0") s = "0"
        // Keeps a decimal point on every float field: 10 becomes "10.0".
        if (!s.contains('.')) s += ".0"
        return s
    }
}
