package app.enums

/** Date patterns of the server's requests. */
class DateUtils2 {
    companion object {
        /** The date of a filter's range, as the profile's tabs send it. */
        const val DATE_FORMAT = "yyyy-MM-dd"
        const val pattern = DATE_FORMAT
    }
}
