/*
 * Shows the recommend action button and, on a tap, posts the recommendation for the course id
 * taken from the intent. On success it toasts the response's message and finishes with RESULT_OK.
 * newIntent fills the extras that the tap reads. A failure only shows a toast and leaves the
 * screen open for another try.
 */
package co.classplus.app.ui.common.videostore.recommendCourse

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Recommends a course to students (plainest form: the course and the message; Recommend sends it). */
class RecommendCourseActivity : PlainActivity(R.string.recommend_course) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.actionButton.setText(R.string.recommend_course)
        binding.actionButton.visibility = View.VISIBLE
        binding.actionButton.setOnClickListener {
            val api = (application as ClassplusApplication).apiService
            val body = JsonObject().apply {
                // A null title extra falls back to the recommended-to-students string.
                addProperty("recommendTitle", intent.getStringExtra("PARAM_TITLE") ?: getString(R.string.recommended_to_students))
                // With no message extra, the course name is sent as the message.
                addProperty("recommendMessage", intent.getStringExtra("PARAM_MESSAGE") ?: intent.getStringExtra("PARAM_COURSE_NAME"))
            }
            // A missing course id extra reaches the server as -1.
            api.recommendCourse(api.authToken, intent.getIntExtra("PARAM_COURSE_ID", -1), body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }, { Toast.makeText(this, (it as? RetrofitException)?.errorMessage ?: it.message, Toast.LENGTH_SHORT).show() })
        }
    }

    companion object {
        /**
         * title and message may be null; putExtra stores the null and getStringExtra returns it,
         * so the tap uses the fallbacks above.
         */
        fun newIntent(context: Context, courseId: Int, courseName: String, title: String?, message: String?): Intent =
            Intent(context, RecommendCourseActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_TITLE", title)
                .putExtra("PARAM_MESSAGE", message)
    }
}
