package events

/** The kind of player error that a "live_error" analytics event reports. */
enum class ExoErrorType {
    EXO_ERR_TYPE_AUDIO, EXO_ERR_TYPE_SOURCE, EXO_ERR_TYPE_REMOTE, EXO_ERR_TYPE_RENDERER, EXO_ERR_TYPE_UNEXPECTED
}
