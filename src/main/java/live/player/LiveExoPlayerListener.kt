package live.player

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.analytics.AnalyticsListener

/** The live session's sink for the player's events ([LiveExoPlayer.addPlayerListener]). */
interface LiveExoPlayerListener {
    /**
     * Gets a Player.STATE_* value.
     */
    fun onPlaybackStateChanged(playbackState: Int)

    fun onPlayerError(error: ExoPlaybackException)

    fun onAudioError(error: Exception)
}

/** Hands the player's state changes and errors to the session. */
class PlayerEventListener(private val handler: LiveExoPlayerListener) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) = handler.onPlaybackStateChanged(playbackState)

    override fun onPlayerError(error: PlaybackException) {
        // Only ExoPlaybackException reaches the session; other PlaybackException types end here.
        if (error is ExoPlaybackException) handler.onPlayerError(error)
    }
}

/** Hands the audio errors, which the player recovers from and reports only to analytics listeners, to the session. */
class AnalyticsEventListener(private val handler: LiveExoPlayerListener) : AnalyticsListener {
    /**
     * Sink and codec errors take the same path, and the event time is not passed on.
     */
    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) =
        handler.onAudioError(audioSinkError)

    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) =
        handler.onAudioError(audioCodecError)
}
