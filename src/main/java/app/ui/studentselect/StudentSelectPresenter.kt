/*
 * fetchStudents shows the loading state, requests the batch's students on the io scheduler and
 * delivers them to the view on the ui scheduler. Errors go to BasePresenter's handleError.
 */
package app.ui.studentselect

import co.classplus.app.data.model.studentlist.StudentListModel
import co.classplus.app.ui.base.BasePresenter
import co.classplus.app.ui.base.BaseView
import data.ApiService
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The student-select screen's view: the batch's students once loaded. */
interface StudentListView : BaseView {
    fun onStudentListLoaded(students: StudentListModel.StudentList)
}

/** Loads a batch's students (by its code) for the student-select screen. */
class StudentSelectPresenter<V : StudentListView> @Inject constructor(
    dataManager: ApiService, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchStudents(batchCode: String?) {
        // Uses the view directly, so the view must be attached when this is called.
        view.showLoading()
        compositeDisposable.add(dataManager.getBatchStudents(dataManager.authToken, batchCode)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (!isViewAttached()) return@subscribe
                // Loading is hidden even when the answer carries no data.
                view.hideLoading()
                // When data is null the view gets no list at all, not an empty one.
                response.data?.let { view.onStudentListLoaded(it) }
            }, this::handleError))
    }
}
