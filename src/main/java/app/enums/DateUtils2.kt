package app.enums

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Date and time patterns the screens show, and conversions from the server's forms. */
class DateUtils2 {
    companion object {
        const val FORMAT_DATE = "dd MMM yyyy"
        const val FORMAT_TIME = "hh:mm a"

        /** An epoch time (ms) in the pattern, in this device's time zone. */
        @JvmStatic
        fun formatEpochTime(epochMs: Long, format: String): String = SimpleDateFormat(format, Locale.US).format(Date(epochMs))

        /** A date from one pattern to another; a pattern ending in 'Z' reads UTC. Null when it can't be read. */
        @JvmStatic
        fun convertDateFormat(date: String?, fromPattern: String, toPattern: String): String? {
            if (date == null) return null
            val from = SimpleDateFormat(fromPattern, Locale.US)
            if (fromPattern.endsWith("'Z'")) from.timeZone = TimeZone.getTimeZone("UTC")
            return try {
                from.parse(date)?.let { SimpleDateFormat(toPattern, Locale.US).format(it) }
            } catch (e: ParseException) {
                null
            }
        }
    }
}
