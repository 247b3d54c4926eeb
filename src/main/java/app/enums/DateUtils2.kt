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
        /**
         * Day and short month only, with no year.
         */
        const val DATE_PATTERN = "dd MMM"

        /** A date from one pattern in another, or null when it can't be read. */
        fun convertDate(date: String, fromPattern: String, toPattern: String): String? =
            try {
                // The parse uses the device's default zone, and formatEpoch formats in that same
                // zone, so the zone does not shift the result.
                SimpleDateFormat(fromPattern, Locale.getDefault()).parse(date)?.let { formatEpoch(it.time, toPattern) }
            } catch (e: java.text.ParseException) {
                null
            }

        const val FORMAT_DATE = "dd MMM yyyy"
        /**
         * 12-hour clock with an AM/PM marker.
         */
        const val FORMAT_TIME = "hh:mm a"

        /** An epoch time (ms) in the pattern, in this device's time zone. */
        @JvmStatic
        fun formatEpochTime(epochMs: Long, format: String): String = SimpleDateFormat(format, Locale.US).format(Date(epochMs))

        /** A date from one pattern to another; a pattern ending in 'Z' reads UTC. Null when it can't be read. */
        @JvmStatic
        fun convertDateFormat(date: String?, fromPattern: String, toPattern: String): String? {
            if (date == null) return null
            val from = SimpleDateFormat(fromPattern, Locale.US)
            // Only a pattern that ends with a quoted literal Z reads as UTC. Any other pattern
            // reads in the device's zone.
            if (fromPattern.endsWith("'Z'")) from.timeZone = TimeZone.getTimeZone("UTC")
            return try {
                // The output formatter has no zone set, so a UTC input is shown in device time.
                from.parse(date)?.let { SimpleDateFormat(toPattern, Locale.US).format(it) }
            } catch (e: ParseException) {
                null
            }
        }

        // The course overview and its live-class lists: the server's dates (in UTC) shown as dates.

        /** The server's dates are in UTC. */
        val zone: TimeZone = TimeZone.getTimeZone("UTC")

        /**
         * A null pattern falls back to FORMAT_DATE. The output is always in the device's default
         * zone.
         */
        fun formatEpoch(epoch: Long, pattern: String?): String =
            SimpleDateFormat(pattern ?: FORMAT_DATE, Locale.getDefault()).format(Date(epoch))

        /** A server date in inputPattern (read in zone) shown as a date, or null when it can't be read. */
        fun formatDate(date: String?, inputPattern: String, zone: TimeZone): String? {
            // Null or empty input gives null without parsing.
            if (date.isNullOrEmpty()) return null
            return try {
                // The input is read in `zone` but shown in the device's zone, so the day can move.
                // For example, 23:30 UTC shows as 05:00 the next day on an IST device.
                val parsed = SimpleDateFormat(inputPattern, Locale.US).apply { timeZone = zone }.parse(date) ?: return null
                formatEpoch(parsed.time, FORMAT_DATE)
            } catch (e: ParseException) {
                null
            }
        }

        // Tests: a server time (UTC, in the pattern) shown in a zone: the institute's (IST) and this device's.
        val sourceZone: TimeZone = TimeZone.getTimeZone("Asia/Kolkata")
        /**
         * A getter, so the current device zone is read on every use and a zone change is picked
         * up.
         */
        val targetZone: TimeZone get() = TimeZone.getDefault()

        fun convert(date: String, pattern: String, zone: TimeZone): String? = try {
            // The input is always read as UTC, whatever `zone` is; only the output uses `zone`.
            // For example, 10:00 UTC in Asia/Kolkata gives 03:30 PM IST.
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date)
                ?.let { SimpleDateFormat("dd MMM yyyy hh:mm a z", Locale.US).apply { timeZone = zone }.format(it) }
        } catch (e: ParseException) {
            null
        }
    }
}
