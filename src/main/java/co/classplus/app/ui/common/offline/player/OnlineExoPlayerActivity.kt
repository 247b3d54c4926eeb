/*
 * Declares the hosted-video player screen; its only logic here is the intent that opens it for one
 * content item.
 */
package co.classplus.app.ui.common.offline.player

import android.content.Context
import android.content.Intent
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Plays a course's hosted video (plainest form: the video it was opened for). */
class OnlineExoPlayerActivity : PlainActivity(R.string.video_player) {
    companion object {
        /**
         * Packs the content's name, url and course id, plus the caller's source, under literal
         * string keys, so any reader of this intent must use exactly those keys.
         */
        fun createIntent(context: Context, content: ContentBaseModel, source: Int): Intent =
            Intent(context, OnlineExoPlayerActivity::class.java)
                .putExtra("PARAM_CONTENT_NAME", content.name)
                .putExtra("PARAM_VIDEO_URL", content.url)
                .putExtra("PARAM_COURSE_ID", content.courseId)
                .putExtra("PARAM_SOURCE", source)
    }
}
