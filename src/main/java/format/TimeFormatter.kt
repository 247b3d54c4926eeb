package format

import java.util.Locale

/** Durations as a clock shows them: m:ss, or h:mm:ss from an hour on. */
object TimeFormatter {

    /**
     * Fractions are dropped, not rounded: 59.9 gives "0:59" and 3725 gives "1:02:05".
     */
    fun formatSeconds(seconds: Float): String {
        val total = seconds.toLong()
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }
}
