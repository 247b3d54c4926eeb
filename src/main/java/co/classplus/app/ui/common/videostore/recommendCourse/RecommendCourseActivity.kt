package co.classplus.app.ui.common.videostore.recommendCourse

import android.content.Context
import android.content.Intent
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Recommends a course to students (plainest form: the course and the message). */
class RecommendCourseActivity : PlainActivity(R.string.recommend_course) {
    companion object {
        fun newIntent(context: Context, courseId: Int, courseName: String, title: String?, message: String?): Intent =
            Intent(context, RecommendCourseActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_TITLE", title)
                .putExtra("PARAM_MESSAGE", message)
    }
}
