/*
 * Builds the Intents that open a live class screen, which shows the extras it was opened with.
 * Done on that screen returns RESULT_OK. The builders share their extra keys but differ in which
 * ones they set.
 */
package co.classplus.app.ui.common.liveClasses

import android.content.Context
import android.content.Intent
import co.classplus.app.data.model.liveClasses.CreditsExhaustedMessage
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A live class, in its plainest form: the session it was opened for, to edit, open or create; Done reports a change. */
class AgoraLiveClassesActivity : PlainActivity(R.string.live_class, reportsDone = true) {

    /**
     * Any extra a builder sets shows as its own line on the screen.
     */
    companion object {
        /**
         * The edit, session and create builders start from this, so each of them carries
         * PARAM_IS_NEW_LIVE_STACK.
         */
        private fun intent(context: Context, isNewLiveStack: Boolean) =
            Intent(context, AgoraLiveClassesActivity::class.java).putExtra("PARAM_IS_NEW_LIVE_STACK", isNewLiveStack)

        /**
         * For editing a session, with the session id and its list.
         */
        fun getEditSessionIntent(context: Context, sessionId: String?, paramList: String, isNewLiveStack: Boolean): Intent =
            intent(context, isNewLiveStack).putExtra("PARAM_SESSION_ID", sessionId).putExtra("PARAM_LIST", paramList)

        /**
         * For opening a session, with its id, the Agora flag and any credits-exhausted message.
         */
        fun getSessionIntent(
            context: Context, liveSessionId: String, isAgora: Int?, creditsExhaustedMessage: CreditsExhaustedMessage?, isNewLiveStack: Boolean
        ): Intent = intent(context, isNewLiveStack).putExtra("PARAM_SESSION_ID", liveSessionId).putExtra("PARAM_IS_AGORA", isAgora)
            .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", creditsExhaustedMessage)

        /**
         * For creating a session from a source and an entity, with the Agora flag.
         */
        fun getCreateSessionIntent(context: Context, source: String, entityId: String, isAgora: Int?, isNewLiveStack: Boolean): Intent =
            intent(context, isNewLiveStack).putExtra("PARAM_SOURCE", source).putExtra("PARAM_ENTITY_ID", entityId).putExtra("PARAM_IS_AGORA", isAgora)

        /**
         * Builds the Intent itself rather than using intent, so it never sets
         * PARAM_IS_NEW_LIVE_STACK. The session id is null and both flags are false unless given.
         */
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

        /**
         * Gives the same Intent as createIntent, but every argument must be passed.
         */
        fun buildIntent(
            context: Context, scope: String, liveId: String, isAgora: Int?, sessionId: String?, isFromCourse: Boolean,
            isDuplicate: Boolean
        ) = createIntent(context, scope, liveId, isAgora, sessionId, isFromCourse, isDuplicate)
    }
}
