package performance.ui

import app.enums.Constants.UserRole
import co.classplus.app.data.model.studentprofile.batch.ProfileReportResponse
import co.classplus.app.ui.base.BasePresenter
import co.classplus.app.ui.base.BaseView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.ApiService
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * What the profile's filtered tabs (performance, assignments) share: the signed-in user's role,
 * the user's reports that fill the filter sheet (2: batches, 3: courses), the filters that their
 * fetches send, and the calls, which stop the tab's refresh indicator when they end.
 */
abstract class ProfileTabPresenter<V : BaseView>(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun onAttach(view: V) = attachView(view)

    /**
     * True only when the session's "type" equals the role's value; no session or no type gives
     * false.
     */
    protected fun isRole(role: UserRole) = dataManager.session?.get("type")?.asInt == role.value

    protected abstract fun stopRefreshing()

    /** A call; one that the refresh indicator waits for ([refreshes]) stops it when it answers, as any failure does. */
    protected fun <T : Any> call(source: Observable<T>, refreshes: Boolean = true, onResult: (T) -> Unit) {
        // Answers that arrive after the view detaches are dropped, including the stop of the
        // indicator.
        compositeDisposable.add(source.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({
            if (!isViewAttached()) return@subscribe
            // Reports pass refreshes as false, so only the main fetch stops the indicator on
            // success; any failure stops it.
            if (refreshes) stopRefreshing()
            onResult(it)
        }, {
            if (!isViewAttached()) return@subscribe
            stopRefreshing()
            handleError(it)
        }))
    }

    /**
     * A response with null data never reaches onResult.
     */
    protected fun report(userId: Int, type: Int, onResult: (ProfileReportResponse.Data) -> Unit) =
        call(dataManager.getProfileReport(dataManager.authToken, userId, type), false) { it.data?.let(onResult) }

    protected fun filters(
        tabCategory: Int?, subTabId: Int?, batchIds: Set<Int> = emptySet(), courseIds: Set<Int> = emptySet(),
        startDate: String? = null, endDate: String? = null, testTypeIds: Set<Int> = emptySet()
    ) = JsonObject().apply {
        addProperty("tabCategory", tabCategory)
        addProperty("subTabId", subTabId)
        add("batchIds", ids(batchIds))
        add("courseIds", ids(courseIds))
        addProperty("startDate", startDate)
        addProperty("endDate", endDate)
        // The server key is testTypes.
        add("testTypes", ids(testTypeIds))
    }

    /**
     * The set's iteration order decides the array's order.
     */
    private fun ids(ids: Set<Int>) = JsonArray().apply { ids.forEach { add(it) } }
}
