/*
 * Opens the reseller permissions screen through createIntent, which packs the course id, name,
 * title, permission list and selection mode as extras.
 */
package co.classplus.app.ui.common.videostore.batchdetail.overview.permissions

import android.content.Context
import android.content.Intent
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** What a reseller may do with a course (plainest form: the course and the permissions shown). */
class CourseResellPermissionsActivity : PlainActivity(R.string.view_permissions) {
    companion object {
        /**
         * The declared type is nullable, but this expression always builds an Intent; the
         * selection mode is passed through as given.
         */
        fun createIntent(
            context: Context, courseId: Int, name: String, title: String, sharedPermissions: ArrayList<String>,
            permissionsSelectionMode: Int
        ): Intent? = Intent(context, CourseResellPermissionsActivity::class.java)
            .putExtra("PARAM_COURSE_ID", courseId)
            .putExtra("PARAM_COURSE_NAME", name)
            .putExtra("PARAM_TITLE", title)
            .putStringArrayListExtra("PARAM_PERMISSIONS", sharedPermissions)
            .putExtra("PARAM_SELECTION_MODE", permissionsSelectionMode)
    }
}
