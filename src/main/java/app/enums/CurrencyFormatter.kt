package app.enums

import java.text.NumberFormat
import java.util.Locale

/** Amount formatting (rupees); also names the video player engines that content's videoType takes. */
class CurrencyFormatter {

    enum class VideoPlayerEngine(val type: String) {
        YOUTUBE("youtube"),
        YOUTUBE_NEW("youtube_new"),
        YOUTUBE_HTML("youtube_html"),
        YOUTUBE_EXO("youtube_exo"),
        EXO_HOSTED("exo_hosted")
    }

    /** An amount in rupees: whole rupees without decimals, else two. */
    fun format(amount: String?): String {
        // A null or non-numeric amount comes back unchanged and without the rupee sign; null
        // becomes an empty string.
        val value = amount?.toDoubleOrNull() ?: return amount.orEmpty()
        // Whole amounts drop the decimals: "1500" gives ₹1,500 and "1500.5" gives ₹1,500.50.
        return formatAmount(amount, if (value % 1.0 == 0.0) 0 else 2)
    }

    fun formatAmount(amount: String, decimals: Int): String {
        val value = amount.toDoubleOrNull() ?: return amount
        // Minimum and maximum fraction digits are equal, so there are always exactly `decimals`
        // digits, and any extra digits are rounded.
        return "\u20B9" + NumberFormat.getNumberInstance(Locale("en", "IN")).apply {
            minimumFractionDigits = decimals
            maximumFractionDigits = decimals
        }.format(value)
    }

    companion object {
        fun create() = CurrencyFormatter()
    }
}
