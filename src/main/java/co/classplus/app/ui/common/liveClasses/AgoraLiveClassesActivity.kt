package co.classplus.app.ui.common.liveClasses

import android.content.Context
import android.content.Intent
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Schedules or edits a live class (plainest form: the class it was opened for). */
class AgoraLiveClassesActivity : PlainActivity(R.string.live_classes) {
    companion object {
        fun createIntent(
            context: Context, scope: String, liveId: String, isAgora: Int?, sessionId: String? = null,
            isFromCourse: Boolean = false, isDuplicate: Boolean = false
        ): Intent = Intent(context, AgoraLiveClassesActivity::class.java)
            .putExtra("PARAM_SCOPE", scope)
            .putExtra("PARAM_LIVE_ID", liveId)
            .putExtra("PARAM_IS_AGORA", isAgora)
            .putExtra("PARAM_SESSION_ID", sessionId)
            .putExtra("PARAM_IS_FROM_COURSE", isFromCourse)
            .putExtra("PARAM_IS_DUPLICATE", isDuplicate)

        fun buildIntent(
            context: Context, scope: String, liveId: String, isAgora: Int?, sessionId: String?, isFromCourse: Boolean,
            isDuplicate: Boolean
        ) = createIntent(context, scope, liveId, isAgora, sessionId, isFromCourse, isDuplicate)
    }
}
