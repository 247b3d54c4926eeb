package co.classplus.app.ui.tutor.batchdetails.resources.playvideo

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Plays a YouTube video (plainest form: the video id). */
class PlayVideoActivity : PlainActivity(R.string.video_player)
