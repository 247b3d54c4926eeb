package app.enums

import android.content.Context
import co.jarvis.seth.R
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats the server's values for display. */
object CountFormatter {
    /**
     * The date-time pattern must come first: parse reads only a leading match, so a date-time text
     * would also pass the date-only pattern and lose its time.
     */
    private val serverDatePatterns = listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")

    /** A count with its thousands grouped: 12500 as "12,500". */
    @JvmStatic
    fun format(count: Long): String = NumberFormat.getIntegerInstance(Locale.US).format(count)

    /** A server date (ISO) in the given pattern, or null when it can't be read. */
    fun format(date: String, pattern: String): String? {
        // Parsed in the device's default time zone, since none is set.
        for (serverPattern in serverDatePatterns) {
            try {
                val parsed = SimpleDateFormat(serverPattern, Locale.US).parse(date) ?: continue
                // US locale, so month and day names come out in English whatever the device
                // language.
                return SimpleDateFormat(pattern, Locale.US).format(parsed)
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        // Null only when neither server pattern reads the text.
        return null
    }

    /** A date in the given pattern as a Date; throws ParseException when it can't be read. */
    fun getDateInstanceFromIstString(date: String, pattern: String): Date = SimpleDateFormat(pattern, Locale.getDefault()).parse(date)!!

    /** A weekday (0 = Sunday) by its short name. */
    fun formatDay(context: Context, day: Int): String = Constants.ShortDayName.values()[day].dayString

    /** A time of day "HH:mm" as "hh:mm AM"; empty when it can't be read. */
    fun formatTime(time: String?): String = try {
        // "14:05" gives "02:05 PM". A null time gives "", as does text that doesn't start with a
        // time.
        time?.let { SimpleDateFormat("HH:mm", Locale.US).parse(it) }?.let { SimpleDateFormat("hh:mm a", Locale.US).format(it) }.orEmpty()
    } catch (e: ParseException) {
        ""
    }
    // User profile tabs: the filter sheet's counts
    fun formatBatches(context: Context, count: Int): String = context.getString(R.string.x_batches_selected, count)

    fun formatCourses(context: Context, count: Int): String = context.getString(R.string.x_courses_selected, count)

    fun isTextNotEmpty(text: String?) = !text.isNullOrEmpty()

    /** A YouTube link's video id (watch?v=, youtu.be/ or embed/), else the text as given. */
    fun extractVideoId(url: String?): String? =
        url?.let { Regex("(?:v=|youtu\\.be/|embed/)([\\w-]{6,})").find(it)?.groupValues?.get(1) ?: it }

    // Tests: a duration in seconds as whole minutes, and the seconds beyond them.

    @JvmStatic
    fun getMinutes(seconds: Long): Long = seconds / 60

    /**
     * 125 seconds are 2 minutes and 5 seconds. Negative input keeps its sign: -125 gives -2 and
     * -5.
     */
    @JvmStatic
    fun getSeconds(seconds: Long): Long = seconds % 60
    // Profile payments: an amount with its tax, which only fees excluding tax add on top
    @JvmStatic
    fun getAmountWithTax(amount: Double, taxType: Int, taxValue: Double): Double =
        if (taxType == Constants.TaxType.FEES_EXCLUDING_TAX.value) amount + amount * taxValue / 100 else amount
    // The content list: now, in UTC, in the given pattern

    fun getCurrentTimeInUtc(pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(Date())
}
