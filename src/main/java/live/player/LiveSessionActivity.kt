/*
 * Passes the intent's session id to the LiveSessionViewModel it shares with the polls panel, and
 * plays the class's stream once the class has loaded. The player is set up in onStart and released
 * in onStop, and the loaded class is kept so onStart can prepare the stream again. Buttons and
 * seeks go through control, which runs the action and then redraws the state line and seek bar;
 * player state changes and errors redraw them too.
 */
package live.player

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import app.polls.ui.PollsFragment
import co.classplus.app.data.model.antmedia.LiveClass
import co.classplus.app.ui.base.BaseAppActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityLiveSessionBinding
import core.LoadingState
import g8.LiveSessionViewModel
import utils.formatDuration
import utils.showToast
import utils.toVisibleOrGone
import w7.PollActionHandler

/**
 * A live class: its stream in the player ([LiveExoPlayer]) with play, pause and seek controls, and
 * the polls panel ([PollsFragment]) below it. Opened with the class's id ([createIntent]).
 */
class LiveSessionActivity : BaseAppActivity(), LiveExoPlayerListener, PollActionHandler {

    private lateinit var binding: ActivityLiveSessionBinding
    private lateinit var viewModel: LiveSessionViewModel
    /**
     * Created on first use and kept for the activity's life; onStart and onStop set it up and
     * release it each time.
     */
    val player by lazy { LiveExoPlayer(this) }
    private var liveClass: LiveClass? = null
    /**
     * Turns true at the first STATE_READY and stays true; both error reports receive it.
     */
    private var classStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLiveSessionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this)[LiveSessionViewModel::class.java]
        viewModel.setPollEventListener(this)
        // On recreation the fragment manager restores the panel, so adding it again would stack a
        // second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.polls_panel, PollsFragment.newInstance(), PollsFragment.TAG).commit()
        }
        binding.playButton.setOnClickListener { control { startPlayer() } }
        binding.pauseButton.setOnClickListener { control { pausePlayer() } }
        binding.rewindButton.setOnClickListener { control { seekBackward() } }
        binding.forwardButton.setOnClickListener { control { seekForward() } }
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek, so showPlayerState setting progress doesn't loop
                // back into a seek. The bar counts seconds, so progress 12 seeks to 12000 ms.
                if (fromUser) control { seekTo(progress * 1000L) }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        binding.pollButton.setOnClickListener { viewModel.setPollVisible(true) }

        viewModel.liveClassState().observe(this) { state ->
            when (state.status) {
                LoadingState.SUCCESS -> state.data?.let {
                    // Stored before playing so onStart can prepare the stream again after a stop.
                    liveClass = it
                    binding.titleText.text = it.title
                    play(it)
                }
                LoadingState.ERROR -> showToast(state.error?.message ?: getString(R.string.something_went_wrong))
                else -> Unit
            }
        }
        // Both observers redraw from both values, since the panel and the button depend on the
        // pair.
        viewModel.pollVisibility().observe(this) { showPollButton() }
        viewModel.hasPollState().observe(this) { showPollButton() }
        // When no PollsFragment is found under its tag, the state is not passed on.
        viewModel.pollSelectionState().observe(this) { enabled ->
            (supportFragmentManager.findFragmentByTag(PollsFragment.TAG) as? PollsFragment)?.setAnswerEnabled(enabled)
        }
        // A missing extra becomes an empty id.
        viewModel.join(intent.getStringExtra(PARAM_SESSION_ID).orEmpty())
    }

    override fun onStart() {
        super.onStart()
        player.initPlayer()
        player.getExoPlayer().setVideoSurfaceView(binding.playerSurface)
        player.addPlayerListener(this)
        liveClass?.let(::play)
    }

    /** Leaving the class releases the player; coming back prepares the stream again. */
    override fun onStop() {
        player.saveTrackSelectorParameters()
        player.releasePlayer()
        super.onStop()
    }

    override fun onDestroy() {
        viewModel.setPollEventListener(null)
        super.onDestroy()
    }

    private fun play(liveClass: LiveClass) {
        // Without a protocol the player keeps its current one; a missing URL is passed as an empty
        // string.
        liveClass.streamingProtocol?.let { player.streamingProtocol = it }
        player.preparePlayer(liveClass.streamUrl.orEmpty())
    }

    private fun control(action: LiveExoPlayer.() -> Unit) {
        player.action()
        showPlayerState()
    }

    /** The player's state, position and duration, e.g. "Playing · 0:10 / 0:24". */
    private fun showPlayerState() {
        val exoPlayer = player.getExoPlayer()
        val state = when (exoPlayer.playbackState) {
            Player.STATE_BUFFERING -> R.string.player_buffering
            Player.STATE_READY -> if (exoPlayer.playWhenReady) R.string.player_playing else R.string.player_paused
            Player.STATE_ENDED -> R.string.player_ended
            else -> R.string.player_idle
        }
        // A negative duration is clamped to 0, so the bar's max is never negative.
        val duration = player.getDuration().coerceAtLeast(0)
        // The bar works in whole seconds: a 95500 ms duration gives max 95.
        binding.seekBar.max = (duration / 1000).toInt()
        binding.seekBar.progress = (player.currentPosition / 1000).toInt()
        binding.playerState.text = getString(
            R.string.player_state, getString(state), player.currentPosition.formatDuration(), duration.formatDuration()
        )
    }

    private fun showPollButton() {
        // The panel shows while pollVisibility is true; the button shows only when a poll exists
        // and the panel is hidden, e.g. hasPoll true and visible false.
        binding.pollsPanel.visibility = (viewModel.pollVisibility().value == true).toVisibleOrGone()
        binding.pollButton.visibility =
            (viewModel.hasPollState().value == true && viewModel.pollVisibility().value != true).toVisibleOrGone()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) classStarted = true
        showPlayerState()
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        player.reportPlaybackError(error, true, classStarted, null, null)
        showPlayerState()
    }

    override fun onAudioError(error: Exception) {
        player.reportException(error, true, classStarted, null, null)
    }

    /** Polls are off in this class: the tap is reported and the student told so. */
    override fun dispatch(type: PollActionHandler.ActionType, sessionId: String) {
        Analytics.track("live_action", hashMapOf("type" to type.name, "session_id" to sessionId), this)
        showToast(getString(R.string.polls_disabled))
    }

    companion object {
        const val PARAM_SESSION_ID = "PARAM_SESSION_ID"

        /**
         * A null id is put as a null extra, which onCreate turns into an empty id.
         */
        fun createIntent(context: Context, sessionId: String?): Intent =
            Intent(context, LiveSessionActivity::class.java).putExtra(PARAM_SESSION_ID, sessionId)
    }
}
