/*
 * Nullable String extensions that turn a timestamp in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' pattern
 * into display text via DateUtils2.convert. A null receiver returns null without any conversion.
 */
package app.tests.list

import android.content.Context
import co.jarvis.seth.R
import app.enums.DateUtils2

fun String?.formatFullDateRange(context: Context): String? {
    return this?.let {
        // The same timestamp is converted twice, first in sourceZone and then in targetZone, and
        // both results fill the comma_separated_full_date_time template in that order.
        context.getString(R.string.comma_separated_full_date_time).format(
            DateUtils2.convert(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.sourceZone), DateUtils2.convert(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.targetZone)
        )
    }
}

/**
 * Converts in sourceZone only; context is unused.
 */
fun String?.formatDateTime(context: Context): String? {
    return this?.let { DateUtils2.convert(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.sourceZone) }
}

fun String?.formatFullDateRangeOther(context: Context): String? {
    return this?.let {
        context.getString(R.string.comma_separated_full_date_time).format(
            DateUtils2.convert(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.sourceZone), DateUtils2.convert(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.targetZone)
        )
    }
}
