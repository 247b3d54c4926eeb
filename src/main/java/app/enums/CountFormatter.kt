package app.enums

import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** Formats the server's values for display. */
object CountFormatter {
    private val serverDatePatterns = listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")

    /** A count with its thousands grouped: 12500 as "12,500". */
    @JvmStatic
    fun format(count: Long): String = NumberFormat.getIntegerInstance(Locale.US).format(count)

    /** A server date (ISO) in the given pattern, or null when it can't be read. */
    fun format(date: String, pattern: String): String? {
        for (serverPattern in serverDatePatterns) {
            try {
                val parsed = SimpleDateFormat(serverPattern, Locale.US).parse(date) ?: continue
                return SimpleDateFormat(pattern, Locale.US).format(parsed)
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        return null
    }

    fun isTextNotEmpty(text: String?) = !text.isNullOrEmpty()

    /** A YouTube link's video id (watch?v=, youtu.be/ or embed/), else the text as given. */
    fun extractVideoId(url: String?): String? =
        url?.let { Regex("(?:v=|youtu\\.be/|embed/)([\\w-]{6,})").find(it)?.groupValues?.get(1) ?: it }
}
