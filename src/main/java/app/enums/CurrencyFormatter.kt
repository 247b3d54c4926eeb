package app.enums

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Amount formatting; also names the video player engines that content's videoType takes. */
class CurrencyFormatter {

    enum class VideoPlayerEngine(val type: String) {
        YOUTUBE("youtube"),
        YOUTUBE_NEW("youtube_new"),
        YOUTUBE_HTML("youtube_html"),
        YOUTUBE_EXO("youtube_exo"),
        EXO_HOSTED("exo_hosted")
    }

    // Profile payments (issue 14): amounts in rupees, under both names the fee screens call
    fun format(amount: String): String =
        "\u20B9" + DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(amount.toDouble())

    fun formatAmount(amount: String) = format(amount)

    companion object {
        private val instance = CurrencyFormatter()

        fun getInstance() = instance
    }

    object ShareHelperFactory {
        @JvmStatic
        fun getInstance() = instance
    }
}
