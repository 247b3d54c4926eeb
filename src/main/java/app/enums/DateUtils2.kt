package app.enums

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Dates and times as the screens show them, from epoch millis or the server's date strings. */
object DateUtils2 {
    const val DATE_FORMAT = "dd MMM yyyy"
    const val TIME_FORMAT = "hh:mm a"
    const val DATE_TIME_FORMAT = "dd MMM yyyy"

    /** The server's dates are in UTC. */
    val zone: TimeZone = TimeZone.getTimeZone("UTC")

    fun formatEpoch(epoch: Long, pattern: String?): String =
        SimpleDateFormat(pattern ?: DATE_FORMAT, Locale.getDefault()).format(Date(epoch))

    fun formatMillis(millis: Long, pattern: String) = formatEpoch(millis, pattern)

    fun format(millis: Long, pattern: String) = formatEpoch(millis, pattern)

    /** A server date in inputPattern (read in zone) shown as a date, or null when it can't be read. */
    fun formatDate(date: String?, inputPattern: String, zone: TimeZone): String? {
        if (date.isNullOrEmpty()) return null
        return try {
            val parsed = SimpleDateFormat(inputPattern, Locale.US).apply { timeZone = zone }.parse(date) ?: return null
            formatEpoch(parsed.time, DATE_FORMAT)
        } catch (e: ParseException) {
            null
        }
    }
}
