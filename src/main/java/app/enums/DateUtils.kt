package app.enums

/** Date patterns the screens show dates in. */
object DateUtils {
    /**
     * Two-digit day, short month name and four-digit year. This is the same pattern as
     * DateUtils2.FORMAT_DATE.
     */
    const val dateFormat = "dd MMM yyyy"
}
