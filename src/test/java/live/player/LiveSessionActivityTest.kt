/*
 * Tests the live session screen that a student joins from the home drawer. It covers the Media3
 * player built for the class stream, its controls and its release on stop. It also covers error
 * reports to a toast, analytics and the log, and the polls panel with its countdown, answers and
 * results. Each join builds a LiveSessionActivity from the intent the drawer tap started and
 * records its controller in sessions, where the after hook destroys any screen still alive.
 */
package live.player

import analytics.Analytics
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.recyclerview.widget.RecyclerView
import app.polls.ui.PollsFragment
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.jarvis.seth.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import y7.PollOptionsAdapter

/** The live class: its player (LiveExoPlayer) and its polls panel (PollsFragment), joined from the student's drawer. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionActivityTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication
    /**
     * Every controller built by join in the test, so the after hook can reach each one.
     */
    private val sessions = mutableListOf<ActivityController<LiveSessionActivity>>()

    /** Players left running would slow the tests after them. */
    @After
    fun leave() = sessions.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    /**
     * Lazy, so home opens on the first join and every later join in the same test reuses it.
     */
    private val home by lazy { openHome("9000000002") }

    /** The student's drawer option of that name, tapped: the live session it opens. */
    private fun join(option: String): ActivityController<LiveSessionActivity> {
        val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
        menu.measure(0, 0)
        menu.layout(0, 0, 800, 2000)
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == option }.performClick()
        // setup runs create, start and resume, so the player begins preparing at once.
        return Robolectric.buildActivity(LiveSessionActivity::class.java, shadowOf(home).nextStartedActivity).setup().also { sessions += it }
    }

    /** The player's thread and the poll's countdown run on the clock: it moves on while waiting. */
    private fun advanceUntil(condition: () -> Boolean) = await {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    private fun LiveSessionActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * isShown also needs every ancestor visible, so children of a hidden panel count as not shown.
     */
    private fun LiveSessionActivity.shown(id: Int) = findViewById<View>(id).isShown

    private fun LiveSessionActivity.options(): List<TextView> {
        val list = findViewById<RecyclerView>(R.id.options_rv)
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /**
     * Events are logged as the name and then a space, so the space keeps out longer event names
     * that share the prefix.
     */
    private fun analytics(event: String) = ShadowLog.getLogsForTag(Analytics.TAG).map { it.msg }.filter { it.startsWith("$event ") }

    @Test
    fun joiningPlaysTheHlsStreamWithItsControlsAndLeavingReleasesItWithItsTrackChoices() {
        val controller = join("Physics live class")
        val live = controller.get()
        // This same player object is held on to, so later checks can see it released after stop.
        val player = live.player.getExoPlayer()
        advanceUntil { player.playbackState == Player.STATE_READY }
        assertTrue(player.currentManifest is HlsManifest)
        assertEquals("Physics: Laws of motion", live.text(R.id.title_text))

        live.findViewById<View>(R.id.pause_button).performClick()
        assertFalse(player.playWhenReady)
        // Read just after pausing, the position may vary; only the 24-second duration is fixed.
        assertTrue(live.text(R.id.player_state).startsWith("Paused ·") && live.text(R.id.player_state).endsWith("/ 0:24"))
        val seekBar = live.findViewById<SeekBar>(R.id.seek_bar)
        // Seek bar progress is in seconds, so 5 seeks to 5000 ms.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 5, true)
        assertEquals(5000, player.currentPosition)
        // Forward and rewind each move 10 seconds: 5000, then 15000, then 5000 again.
        live.findViewById<View>(R.id.forward_button).performClick()
        assertEquals(15000, player.currentPosition)
        live.findViewById<View>(R.id.rewind_button).performClick()
        assertEquals(5000, player.currentPosition)
        // The player buffers again after the seeks, so the state text is read once it is ready.
        advanceUntil { player.playbackState == Player.STATE_READY }
        assertEquals("Paused · 0:05 / 0:24", live.text(R.id.player_state))
        live.findViewById<View>(R.id.play_button).performClick()
        assertEquals("Playing · 0:05 / 0:24", live.text(R.id.player_state))

        // A subtitle language chosen before leaving.
        live.player.getTrackSelector().setParameters(live.player.getTrackSelector().buildUponParameters().setPreferredTextLanguage("hi"))
        controller.pause().stop()
        assertTrue(player.isReleased)
        // back in the class, the new player keeps the track choices
        controller.start()
        // On start a new player is built that keeps the parameters chosen before.
        assertEquals(listOf("hi"), live.player.getTrackSelector().parameters.preferredTextLanguages)
        controller.stop()
        controller.destroy()
    }

    @Test
    fun aDashClassIsPreparedAsDash() {
        val player = join("Chemistry live class").get().player.getExoPlayer()
        advanceUntil { player.playbackState == Player.STATE_READY }
        assertTrue(player.currentManifest is DashManifest)
    }

    @Test
    fun aStreamTheServerDoesNotHoldReportsItsError() {
        val live = join("Maths live class").get()
        advanceUntil { live.player.getExoPlayer().playerError != null }
        // A stream the server answers with 404 gives a toast with the error code, one live_error
        // event naming the source error type and the response code, and an error log carrying its
        // throwable.
        assertEquals("The class's stream could not be played (error 100)", ShadowToast.getTextOfLatestToast())
        val event = analytics("live_error").single()
        assertTrue(event, event.contains("error_type=EXO_ERR_TYPE_SOURCE") && event.contains("ex_msg=Response code: 404"))
        assertTrue(ShadowLog.getLogsForTag("Seth").any { it.type == android.util.Log.ERROR && it.throwable != null })
    }

    @Test
    fun anAudioErrorPayloadSaysWhetherTheClassStartedAndLeavesOutUnknownState() {
        val live = join("Physics live class").get()
        advanceUntil { live.player.getExoPlayer().playbackState == Player.STATE_READY }
        // Called directly, as the player's audio error callback would be.
        live.onAudioError(IllegalStateException("audio sink lost"))
        assertEquals("The class's audio could not be played", ShadowToast.getTextOfLatestToast())
        val event = analytics("live_error").single()
        // Each listed part must appear in the payload, including a null cause message and the
        // exception's stack trace, and the unset streaming state must be missing.
        listOf("class_started=true", "is_agora=-1", "error_type=EXO_ERR_TYPE_AUDIO", "ex_msg=audio sink lost", "ex_c_msg=null",
            "java.lang.IllegalStateException: audio sink lost").forEach { assertTrue(it, event.contains(it)) }
        assertFalse(event.contains("hms_streaming_state"))
    }

    @Test
    fun thePanelShowsNoPollThenTheClassPollInIndexOrderWithItsCountdownUntilTimeOver() {
        val noPoll = join("Maths live class").get()
        advanceUntil { noPoll.player.getExoPlayer().playerError != null }
        // The Maths class has no poll, so the panel shows its empty view in place of the poll
        // layout.
        assertTrue(noPoll.shown(R.id.no_poll) && !noPoll.shown(R.id.main_layout))

        val live = join("Physics live class").get()
        advanceUntil { live.shown(R.id.main_layout) && live.options().size == 3 }
        assertFalse(live.shown(R.id.no_poll))
        assertEquals("Q. A body stays at rest unless a net force acts on it. Which law is this?", live.text(R.id.question_tv))
        assertEquals(listOf("First law", "Second law", "Third law"), live.options().map { it.text.toString() })
        assertEquals("Please select your answer", live.text(R.id.poll_title_tv))
        // The countdown starts at 60 seconds, and after 61 seconds it reads Time over.
        assertEquals("60s left", live.text(R.id.timer_tv_portrait))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("Time over", live.text(R.id.timer_tv_portrait))
    }

    @Test
    fun anAnswerIsStoredItsResultCountsShowAndItIsRestoredOnReturn() {
        val controller = join("Physics live class")
        var live = controller.get()
        advanceUntil { live.options().size == 3 }
        // Three seconds pass before the answer, so the stored remaining time falls between 55 and
        // 57 once loading time is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        live.options()[1].performClick()
        advanceUntil { live.shown(R.id.results_container) }

        val answer = app.server.data().getAsJsonArray("pollAnswers").map { it.asJsonObject }.single { it["pollId"].asString == "p3" }
        // Option 1 is stored as the selection, marked not correct, and the result view says so.
        assertEquals(listOf(201, 1, 0), listOf("userId", "selection", "isCorrect").map { answer[it].asInt })
        assertTrue(answer["remainingSeconds"].asInt in 55..57)
        assertEquals("Poll result", live.text(R.id.poll_title_tv))
        assertEquals("You got the wrong answer", live.text(R.id.timer_tv_portrait))
        assertEquals(listOf("1", "1", "1"), listOf(R.id.correct_count_tv, R.id.wrong_count_tv, R.id.not_attempted_count_tv).map { live.text(it) })

        // The screen is destroyed and joined again: the title is back to the prompt, but the
        // stored answer comes back as the selected option.
        controller.pause().stop().destroy()
        live = join("Physics live class").get()
        advanceUntil { live.options().size == 3 }
        assertEquals("Please select your answer", live.text(R.id.poll_title_tv))
        val fragment = live.supportFragmentManager.findFragmentByTag(PollsFragment.TAG)!!
        // The selection is read from the adapter's model list.
        val options = (fragment.requireView().findViewById<RecyclerView>(R.id.options_rv).adapter as PollOptionsAdapter).currentList
        assertEquals(listOf("First law", "Second law", "Third law"), options.map { it.text })
        assertEquals(listOf("Second law"), options.filter { it.isSelected == true }.map { it.text })
    }

    @Test
    fun whilePollsAreOffATapDispatchesThePollActionAndCloseHidesThePanel() {
        val live = join("Chemistry live class").get()
        // The Chemistry class has a two-option poll while polls are turned off.
        advanceUntil { live.options().size == 2 }
        live.options()[1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Polls are turned off in this class", ShadowToast.getTextOfLatestToast())
        assertTrue(analytics("live_action").single().let { it.contains("type=POLL") && it.contains("session_id=12") })
        // The tapped option is disabled, and no answer for p4 reaches the server.
        assertFalse(live.options()[1].isEnabled)
        assertFalse(app.server.data().getAsJsonArray("pollAnswers").any { it.asJsonObject["pollId"].asString == "p4" })

        // Close hides the panel and logs one dismissal event naming the fragment.
        live.findViewById<View>(R.id.close_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(live.shown(R.id.polls_panel))
        assertTrue(analytics("live_panel_dismissed").single().contains("panel=PollsFragment"))
    }
}
