package util

import app.enums.Constants
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel

/** Whether a course's test may be attempted: only once the course is bought. */
object TestAccessHelper {

    interface Callback {
        fun onAccess(content: ContentBaseModel)
    }

    fun checkAccess(courseData: GetOverviewModel.OverViewCourseModel?, courseId: Int, contentData: ContentBaseModel, callback: Callback) {
        // A null courseData, or any value but YES, leaves the callback uncalled, so no access is
        // the default.
        if (courseData?.metadata?.isPurchased == Constants.YesNoInvalid.YES.value) callback.onAccess(contentData)
    }
}
