package app.enums

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The server's date and time patterns, the patterns the screens show, and conversions between them. */
class DateUtils2 {
    companion object {
        const val STANDARD_DATE_FORMAT = "yyyy-MM-dd"
        const val STANDARD_TIME_FORMAT = "HH:mm:ss"
        const val DATE_PATTERN = "dd MMM"
        const val TIME_PATTERN = "hh:mm a"

        /** A date from one pattern in another, or null when it can't be read. */
        fun convertDate(date: String, fromPattern: String, toPattern: String): String? =
            try {
                SimpleDateFormat(fromPattern, Locale.getDefault()).parse(date)?.let { formatDate(it.time, toPattern) }
            } catch (e: java.text.ParseException) {
                null
            }

        fun formatDate(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

        fun formatMillis(millis: Long, pattern: String): String = formatDate(millis, pattern)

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

        /** The date of a filter's range, as the profile's tabs send it. */
        const val DATE_FORMAT = "yyyy-MM-dd"
        const val pattern = DATE_FORMAT
        // Profile payments (issue 14): a server date as the payment sheets show it
        const val DISPLAY_DATE_FORMAT = "dd MMM yyyy"

        fun formatDate(date: String?, fromPattern: String, toPattern: String): String? = convertDateFormat(date, fromPattern, toPattern)
    }
}
