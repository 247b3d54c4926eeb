/*
 * Declares the callbacks through which the presenter shows fetched attendance or its error, and
 * confirms marks, updates, topics and the SMS choice.
 */
package attendance

import co.classplus.app.data.model.attendance.AttendanceItemModel
import co.classplus.app.ui.base.BaseView

/** The attendance screen, as [AttendancePresenter] drives it. */
interface AttendanceView : BaseView {

    fun showAttendance(attendance: AttendanceItemModel?)

    fun showAttendanceError()

    fun onAttendanceMarked()

    fun onSendSmsResult(sendSms: Boolean)

    fun onTopicSaved()

    fun onAttendanceUpdated()
}
