/*
 * Turns raw run measurements and timestamps into display strings: meters become kilometres,
 * seconds become clock-style durations, and distance and time together become a
 * minutes-per-kilometre pace. Timestamps are shown in the device's time zone, and ISO-8601 strings
 * fall back to their raw text when they cannot be parsed.
 */
package ai.dalvetor.runwars.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Format {
    /**
     * The dateTime and date patterns get the default locale applied on each call, so month names
     * follow the current locale; time holds only digits and is used as is.
     */
    private val dateTime = DateTimeFormatter.ofPattern("d MMM, HH:mm")
    private val time = DateTimeFormatter.ofPattern("HH:mm")
    private val date = DateTimeFormatter.ofPattern("d MMM yyyy")

    fun km(meters: Double, decimals: Int = 2): String =
        "%.${decimals}f".format(Locale.getDefault(), meters / 1000.0)

    fun kmh(kmh: Double) = "%.1f".format(Locale.getDefault(), kmh)

    fun duration(seconds: Long): String {
        // Negative input is clamped to zero, so it shows "00:00".
        val s = seconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Hours appear only when nonzero: 3725 s gives "1:02:05", while 125 s gives "02:05".
        return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, sec) else "%02d:%02d".format(Locale.ROOT, m, sec)
    }

    /** Pace in min/km from meters and seconds. */
    fun pace(meters: Double, seconds: Long): String {
        // Under 50 m, or with no elapsed time, the placeholder is shown.
        if (meters < 50 || seconds <= 0) return "--:--"
        val secPerKm = seconds / (meters / 1000.0)
        // Paces slower than an hour per km also show the placeholder; 5000 m in 1500 s gives 300
        // s/km, which formats as "5:00".
        if (secPerKm > 60 * 60) return "--:--"
        val m = (secPerKm / 60).toInt()
        val s = (secPerKm % 60).toInt()
        return "%d:%02d".format(Locale.ROOT, m, s)
    }

    fun areaKm2(m2: Double) = "%.2f".format(Locale.getDefault(), m2 / 1_000_000.0)

    fun dateTime(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).format(dateTime.withLocale(Locale.getDefault()))

    fun time(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).format(time)

    fun date(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).format(date.withLocale(Locale.getDefault()))

    /**
     * Null or blank input gives ""; unparseable text is returned unchanged.
     */
    fun iso(iso: String?): String = runCatching {
        if (iso.isNullOrBlank()) "" else dateTime(Instant.parse(iso).toEpochMilli())
    }.getOrDefault(iso ?: "")

    fun isoDate(iso: String?): String = runCatching {
        if (iso.isNullOrBlank()) "" else date(Instant.parse(iso).toEpochMilli())
    }.getOrDefault(iso ?: "")
}
