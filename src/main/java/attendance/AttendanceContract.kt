/*
 * Declares the presenter calls the attendance screen makes: attaching and detaching its view,
 * fetching a batch's history by date and subject, marking or updating attendance from a JSON array
 * with an SMS choice, saving a topic, and retrying a call given a bundle and tag.
 */
package attendance

import android.os.Bundle
import com.google.gson.JsonArray

/** What the attendance screen asks of its presenter ([AttendancePresenter]); a subject id of -1 is no subject. */
interface AttendanceContract<V : AttendanceView> {

    fun attachView(view: V)

    fun detachView()

    fun fetchAttendanceHistory(batchId: Int, dateString: String, subjectId: Int, absent: Int)

    fun markAttendance(batchId: Int, date: String, attendanceList: JsonArray, sendSms: Boolean, subjectId: Int, topic: String)

    fun updateAttendance(batchId: Int, date: String, attendanceList: JsonArray, sendSms: Boolean, subjectId: Int)

    fun addTopic(batchId: Int, date: String, topic: String, subjectId: Int)

    fun updateTopic(batchId: Int, date: String, topic: String, subjectId: Int)

    fun isBatchSelected(batchId: Int): Boolean

    fun retryApiCall(bundle: Bundle?, tag: String?)
}
