package app.enums

/** Amount formatting; also names the video player engines that content's videoType takes. */
class CurrencyFormatter {

    enum class VideoPlayerEngine(val type: String) {
        YOUTUBE("youtube"),
        YOUTUBE_NEW("youtube_new"),
        YOUTUBE_HTML("youtube_html"),
        YOUTUBE_EXO("youtube_exo"),
        EXO_HOSTED("exo_hosted")
    }
}
