/*
 * Wraps a single ExoPlayer for live playback, building HLS or DASH media sources over one shared
 * HTTP-backed data source factory and forwarding playback controls to the player. initPlayer must
 * run first, because almost every other member reads the lateinit player and would throw
 * UninitializedPropertyAccessException before it. preparePlayer picks the source type from
 * streamingProtocol, sets it on the player, prepares it and starts playback. Track-selection
 * choices survive a rebuild: saveTrackSelectorParameters stores them, and the next initPlayer
 * applies them to the new selector. The two report methods turn failures into a "live_error"
 * analytics event and a logged error, with an optional toast.
 */
package live.player

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSourceFactory
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import app.enums.DebugLogger
import app.enums.Logger

import co.jarvis.seth.R

import analytics.Analytics
import events.ExoErrorType

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection

import androidx.media3.common.util.Clock

/**
 * Our ExoPlayer for media playback
 */
class LiveExoPlayer(private val context: Context) : Player.Listener, MediaSource.Factory {

    /**
     * Replaced by every initPlayer call, which first releases the previous instance if one exists.
     */
    private lateinit var simpleExoplayer: ExoPlayer
    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * Stays null until saveTrackSelectorParameters runs after a selector exists; while null,
     * initPlayer keeps the new selector's defaults.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null

    /**
     * Matched exactly and case-sensitively by preparePlayer, so any other value, "hls" included,
     * produces a DASH source.
     */
    var streamingProtocol = "HLS"

    // Data source factory used by the media sources built here
    private val dataSourceFactory: Lazy<DefaultDataSourceFactory> = lazy() {
        // Built on the first getDataSourceFactory call and then shared by every media source this
        // class creates; the null argument passes no transfer listener.
        return@lazy androidx.media3.datasource.DefaultHttpDataSource.Factory().let {
            DefaultDataSourceFactory(context, null, it)
        }
    }

    /**
     * Stops the ExoPlayer, clears its media items and surface and releases it.
     */
    fun releasePlayer() {
        // Stops playback and drops the media and surface before release. The lateinit field still
        // counts as initialized afterwards, so later calls reach a released player.
        simpleExoplayer.stop()
        simpleExoplayer.clearMediaItems()
        simpleExoplayer.clearVideoSurface()
        simpleExoplayer.release()
    }

    fun saveTrackSelectorParameters() {
        // The guard keeps a call made before initPlayer from throwing on the uninitialized
        // lateinit selector.
        if(::trackSelector.isInitialized) {
            trackSelectorParameters = trackSelector.parameters
        }
    }

    /**
     * Returns a DASH media source
     */
    fun buildDashMediaSource(uri: Uri): DashMediaSource {
        DebugLogger.debug(TAG, "buildDashMediaSource: ")
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setClipStartPositionMs(0)
            .build()
        // The clip start of 0 in the item above is passed unchanged into the DASH source.
        return DashMediaSource.Factory(getDataSourceFactory()).createMediaSource(mediaItem)
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // The player is given this object as its media source factory, so any MediaItem it has to
        // turn into a source comes through here and uses the shared data source factory.
        return DefaultMediaSourceFactory(getDataSourceFactory()).createMediaSource(mediaItem)
    }

    /**
     * Returns a HLS media source
     */
    fun buildHlsMediaSource(uri: Uri): HlsMediaSource {
        DebugLogger.debug(TAG, "buildHLSMediaSource: ")
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setClipStartPositionMs(0)
            .build()
        // Chunkless preparation lets the HLS source prepare from playlist information without
        // first downloading media chunks when the playlist is detailed enough.
        return HlsMediaSource.Factory(getDataSourceFactory())
            .setAllowChunklessPreparation(true)
            .createMediaSource(mediaItem)
    }

    /**
     * Returns the  currently active position in the specified window or period.
     */
    val currentPosition: Long
        get() = simpleExoplayer.currentPosition

    /**
     * Clears the Surface onto which video is being rendered.
     */
    fun clearVideoSurface() {
        simpleExoplayer.clearVideoSurface()
    }

    /**
     * Gets the currently selected window index.
     */
    val currentWindowIndex: Int
        get() = simpleExoplayer.currentWindowIndex

    /**
     * Gets the buffered position of the player.
     */
    val bufferedPosition: Long
        get() = simpleExoplayer.bufferedPosition

    /**
     * Gets the dataSourceFactory.
     */
    fun getDataSourceFactory(): DataSource.Factory = dataSourceFactory.value

    /**
     * Gets the duration of the playback timeline of player.
     */
    fun getDuration() = simpleExoplayer.duration

    /**
     * Gets the exoPlayer.
     */
    fun getExoPlayer() = simpleExoplayer

    /**
     * Gets the trackSelector.
     */
    fun getTrackSelector() = trackSelector

    /**
     * Initialize the ExoPlayer
     */
    fun initPlayer() {
        val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        // The selector is created before the builder below because the player is built with it.
        trackSelector = DefaultTrackSelector(context, videoTrackSelectionFactory)
        // The choices saved when the player was last released carry over to the new selector.
        trackSelectorParameters?.let { trackSelector.setParameters(it) }

        // With time thresholds prioritized, buffering duration decides when loading stops, ahead
        // of the 30000000-byte target.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setTargetBufferBytes(30000000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Create a player instance.
        if(::simpleExoplayer.isInitialized) {
            DebugLogger.warn(
                TAG,
                "Exo Player was already init releasing it"
            )
            simpleExoplayer.release()
        }
        val renderersFactory = DefaultRenderersFactory(context)
        // The analytics collector runs on the default system clock. Seek back and forward use
        // steps of 10000 ms, which seekBackward and seekForward rely on.
        simpleExoplayer = Clock.DEFAULT.let {
                DefaultAnalyticsCollector(it)
        }.let { analyticsCollector ->
            ExoPlayer.Builder(
                context, renderersFactory,
                this, trackSelector, loadControl,
                bandwidthMeter,
                    analyticsCollector
                )
                .setSeekBackIncrementMs(10000)
                .setSeekForwardIncrementMs(10000)
                  .build()
        }

        // EXACT seeks land on the requested position rather than snapping to a nearby sync point.
        simpleExoplayer.setSeekParameters(SeekParameters.EXACT)
    }

    fun pausePlayer() {
        simpleExoplayer.pause()
    }
    fun startPlayer() {
        simpleExoplayer.play()
    }
    fun setPlayWhenReady(playWhenReady: Boolean) {
        simpleExoplayer.setPlayWhenReady(playWhenReady)
    }

    fun preparePlayer(videoUrl: String) {
        DebugLogger.debug(
            TAG,
            "preparePlayer: videoUrl: $videoUrl"
        )
        val uri = Uri.parse(videoUrl)
        // Both builders return subclasses of BaseMediaSource, so one variable can hold either
        // choice.
        val mediaSource: BaseMediaSource =
            if(streamingProtocol == "HLS") {
                buildHlsMediaSource(uri)
            } else {
                buildDashMediaSource(uri)
            }
        simpleExoplayer.setMediaSource(mediaSource)
        simpleExoplayer.prepare()
        // Playback begins on its own as soon as preparation has buffered enough.
        simpleExoplayer.setPlayWhenReady(true)
    }

    fun reportException(
        e: Exception?,
        showError: Boolean,
        classStarted: Boolean,
        isAgora: Int?,
        hmsStreamingState: Boolean?
    ) {
        if (showError) showToast(context.getString(R.string.label_audio_error_live_error))
        val map = HashMap<String, Any>()
        map["class_started"] = classStarted
        // A null isAgora is recorded as -1, so the key is always present. The HMS state key is
        // added only when it is non-null.
        map["is_agora"] = isAgora ?: -1
        hmsStreamingState?.let { map["hms_streaming_state"] = it }
        val stackTrace = Log.getStackTraceString(e)
        val exception = JSONObject()
        exception.put("stackTrace", stackTrace)
        map["exception"] = exception
        map["error_type"] = ExoErrorType.EXO_ERR_TYPE_AUDIO
        // A null exception or message gives the literal string "null" here, because toString is
        // called on a nullable value.
        map["ex_msg"] = e?.message.toString()
        map["ex_c_msg"] = e?.cause?.message.toString()
        Analytics.track("live_error", map, context)
        Logger.logError(e)
    }

    fun reportPlaybackError(
        error: ExoPlaybackException,
        showError: Boolean,
        classStarted: Boolean,
        isAgora: Int?,
        hmsStreamingState: Boolean?
    ) {
        DebugLogger.debug(TAG, "reportError")
        // The code is built by joining strings: TYPE_SOURCE (0) gives "100" and TYPE_REMOTE (3)
        // gives "103".
        if (showError) showToast(context.getString(R.string.label_error_live_error, "10" + error.type))
        val map = HashMap<String, Any?>()
        map["class_started"] = classStarted
        map["is_agora"] = isAgora ?: -1
        hmsStreamingState?.let { map["hms_streaming_state"] = it }
        val stackTrace = Log.getStackTraceString(error)
        DebugLogger.debug(TAG, "2. stackTrace: $stackTrace")
        val exception = JSONObject()
        exception.put("stackTrace", stackTrace)
        map["exception"] = exception

        // Each typed accessor, such as sourceException, is read only under its matching type,
        // since those accessors throw for any other type. A type not listed here leaves error_type
        // and both message keys unset.
        when (error.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                map["error_type"] = "EXO_ERR_TYPE_SOURCE"
                map["ex_msg"] = error.sourceException.message.toString()
                map["ex_c_msg"] = error.sourceException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_REMOTE -> {
                map["error_type"] = "EXO_ERR_TYPE_REMOTE"
                map["ex_msg"] = error.message.toString()
                map["ex_c_msg"] = error.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_RENDERER -> {
                map["error_type"] = "EXO_ERR_TYPE_RENDERER"
                map["ex_msg"] = error.rendererException.message.toString()
                map["ex_c_msg"] = error.rendererException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_UNEXPECTED -> {
                map["error_type"] = "EXO_ERR_TYPE_UNEXPECTED"
                map["ex_msg"] = error.unexpectedException.message.toString()
                map["ex_c_msg"] = error.unexpectedException.cause?.message.toString()
            }
        }
        Analytics.track("live_error", map, context)
        Logger.logError(error)
    }

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        // Returns a fresh factory built from the context, not this object, so the given argument
        // is not used.
        return DefaultMediaSourceFactory(context)
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        return DefaultMediaSourceFactory(context)
    }

    override fun getSupportedTypes(): IntArray {
        // An empty array reports no supported content types.
        return IntArray(0)
    }

    // Seeks (or skips to the next item) and prepares the player again on the main thread
    fun seekAndPreparePlayer(lifecycleScope: CoroutineScope, shouldSeek: Boolean, fromCurrentPosition: Boolean) {
        // Returns without doing anything when initPlayer has never run, so callers can invoke it
        // early.
        if (!::simpleExoplayer.isInitialized) return
        // Player calls must come from the thread the player was built on; running on Main matches
        // a player built on the main thread.
        lifecycleScope.launch(Dispatchers.Main) {
            if (shouldSeek) {
                simpleExoplayer.seekTo(if (fromCurrentPosition) {
                    simpleExoplayer.currentPosition
                } else {
                    // With fromCurrentPosition false, playback moves to the reported duration, the
                    // end of the current timeline.
                    simpleExoplayer.duration
                })
            } else {
                // When shouldSeek is false, playback moves to the next item and then to that
                // item's default start position before the player is prepared again.
                simpleExoplayer.seekToNextMediaItem()
                simpleExoplayer.seekToDefaultPosition()
            }
            simpleExoplayer.prepare()
        }
    }

    fun seekBackward() {
        // Steps back by the 10000 ms increment set in initPlayer.
        simpleExoplayer.seekBack()
    }

    fun seekForward() {
        simpleExoplayer.seekForward()
    }

    fun seekToWindow(windowIndex: Int, positionMs: Long) {
        simpleExoplayer.seekTo(windowIndex, positionMs)
    }

    fun seekTo(positionMs: Long) {
        simpleExoplayer.seekTo(positionMs)
    }

    fun addPlayerListener(liveExoPlayerListener: LiveExoPlayerListener) {
        // The same listener is wrapped twice, once for player events and once for analytics
        // events. Each call adds new wrappers, so calling this twice delivers every event twice.
        simpleExoplayer.addListener(PlayerEventListener(liveExoPlayerListener))
        simpleExoplayer.addAnalyticsListener(AnalyticsEventListener(liveExoPlayerListener))
    }

    companion object {
        /**
         * This tag labels the debug logs from this class.
         */
        private const val TAG = "LiveSessionActivity"
    }

    /**
     * Delegates to Logger so both report methods show their toasts the same way.
     */
    fun showToast(s: String) = Logger.showToast(context, s)
}
