package app.enums

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The server's date and time patterns, and conversions between them. */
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
    }
}
