/*
 * Presenter for an attendance screen that sends five kinds of request through the data manager:
 * fetching history, marking attendance, updating attendance, adding a topic and updating a topic.
 * Each request shows loading, runs on the io scheduler, delivers on the ui scheduler, and is added
 * to the composite disposable. Each callback first checks that the view is still attached. On a
 * RetrofitException, the error callback packs the call's arguments into a Bundle and passes it to
 * handleError with a string tag. retryApiCall reads the same tags and keys to re-issue the call,
 * so the keys written and read must stay identical.
 */
package attendance;

import android.os.Bundle;

import app.enums.Constants;

import co.classplus.app.data.model.attendance.GetAttendanceModel;
import co.classplus.app.data.model.base.BaseResponseModel;
import co.classplus.app.data.network.retrofit.RetrofitException;
import co.classplus.app.ui.base.BasePresenter;
import co.jarvis.seth.R;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import data.ApiService;
import io.reactivex.disposables.CompositeDisposable;
import schedulers.SchedulerProvider;

import javax.inject.Inject;

/**
 * The generic V lets subclasses narrow the view type, yet every call casts getView() to
 * AttendanceView, so any attached view must implement AttendanceView.
 */
public class AttendancePresenter<V extends AttendanceView> extends BasePresenter<V>
        implements AttendanceContract<V> {

    @Inject
    public AttendancePresenter(ApiService apiService,
                               SchedulerProvider schedulerProvider,
                               CompositeDisposable compositeDisposable) {
        // The api service, scheduler provider and composite disposable all go to BasePresenter,
        // which exposes them here through getDataManager, getSchedulerProvider and
        // getCompositeDisposable.
        super(apiService, schedulerProvider, compositeDisposable);
    }

    @Override
    public void fetchAttendanceHistory(final int batchId, final String dateString, final int subjectId, final int absent) {
        ((AttendanceView) getView()).showLoading();
        // A subjectId of -1 is sent as null so the request carries no subject filter, for example
        // (batch 4, subject -1) asks for every subject of batch 4. The error lambda captures all
        // four arguments so a retry can rebuild the identical request.
        getCompositeDisposable().add(getDataManager()
                .getAttendanceHistory(getDataManager().getAuthToken(), batchId, dateString, subjectId == -1 ? null : subjectId, absent)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::onAttendanceHistoryLoaded, throwable -> onAttendanceHistoryError(batchId, dateString, subjectId, absent, throwable)));
    }

    /**
     * The response can arrive after the screen is gone, so nothing touches the view once it is
     * detached. The list is shown before loading is hidden.
     */
    private void onAttendanceHistoryLoaded(GetAttendanceModel model) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        ((AttendanceView) getView()).showAttendance(model.getAttendanceItemModel());
        ((AttendanceView) getView()).hideLoading();
    }

    /**
     * Unlike the other error callbacks, this one always calls showAttendanceError. A non-Retrofit
     * failure skips handleError but still hides loading and shows that error.
     */
    private void onAttendanceHistoryError(final int batchId, final String dateString, final int subjectId, final int absent, Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        Bundle bundle = new Bundle();
        // The raw subjectId, including -1, is stored here, so a retry passes through the same -1
        // to null mapping again.
        bundle.putInt("PARAM_BATCH_ID", batchId);
        bundle.putInt("PARAM_BATCH_SUBJECT_ID", subjectId);
        bundle.putString("param_date_string", dateString);
        bundle.putInt("PARAM_ABSENT", absent);
        // Only Retrofit failures reach handleError. Other exceptions get no retry bundle.
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException)throwable, bundle, "Attendance_History_API");
        }
        ((AttendanceView) getView()).hideLoading();
        ((AttendanceView) getView()).showAttendanceError();
    }

    /**
     * The request body is built on the calling thread before subscription, from
     * buildMarkAttendanceParams.
     */
    @Override
    public void markAttendance(final int batchId, final String date, final JsonArray attendanceList, final boolean sendSms, final int subjectId, final String topic) {
        ((AttendanceView) getView()).showLoading();
        getCompositeDisposable().add(getDataManager()
                .markAttendance(getDataManager().getAuthToken(), batchId, buildMarkAttendanceParams(date, attendanceList, sendSms, subjectId, topic))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> onMarkAttendanceSuccess(sendSms, baseResponseModel), throwable -> onMarkAttendanceError(batchId, subjectId, date, attendanceList, sendSms, topic, throwable)));
    }

    /**
     * The view is told the sendSms flag from the original call, captured by the lambda, after the
     * toast and onAttendanceMarked.
     */
    private void onMarkAttendanceSuccess(boolean sendSms, BaseResponseModel baseResponseModel) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        ((AttendanceView) getView()).hideLoading();
        ((AttendanceView) getView()).showToast(R.string.attendance_marked_successfully);
        ((AttendanceView) getView()).onAttendanceMarked();

        ((AttendanceView) getView()).onSendSmsResult(sendSms);
    }

    /**
     * Failure hides loading only. Any message or retry prompt depends on handleError, which runs
     * only for Retrofit failures.
     */
    private void onMarkAttendanceError(int batchId, int subjectId, String date, JsonArray attendanceList, boolean sendSms, String topic, Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_BATCH_ID", batchId);
        bundle.putInt("PARAM_BATCH_SUBJECT_ID", subjectId);
        bundle.putString("param_date_string", date);
        // A Bundle has no slot for a JsonArray, so the list travels as JSON text and is parsed
        // back with Gson in retryApiCall.
        bundle.putString("param_json_array", new Gson().toJson(attendanceList));
        bundle.putBoolean("PARAM_SEND_SMS", sendSms);
        bundle.putString("PARAM_TOPIC", topic);
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException)throwable, bundle, "Mark_Attendance_API");
        }
        ((AttendanceView) getView()).hideLoading();
    }

    /**
     * Example: subjectId 7 and sendSms true give {attDate: date, classId: 7, students: list,
     * sendSms: 1, topicName: topic}. With subjectId -1 the classId key is left out entirely.
     */
    public final JsonObject buildMarkAttendanceParams(String date, JsonArray list, boolean sendSms, int subjectId, String topic) {
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("attDate", date);
        // -1 means no class filter
        if (subjectId != -1)
            requestParams.addProperty("classId", subjectId);
        requestParams.add("students", list);
        // The flag goes to the server as the integer 1 or 0, not as a JSON boolean.
        requestParams.addProperty("sendSms", sendSms ? 1 : 0);
        requestParams.addProperty("topicName", topic);
        return requestParams;
    }

    /**
     * Uses the same updateAttendance endpoint and body as addTopic. Only the success toast and the
     * error tag differ.
     */
    @Override
    public void updateTopic(final int batchId, final String date, final String topic, final int subjectId) {
        ((AttendanceView) getView()).showLoading();
        getCompositeDisposable().add(getDataManager()
                .updateAttendance(getDataManager().getAuthToken(), batchId, buildTopicParams(date, topic, subjectId))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> onTopicUpdateSuccess(baseResponseModel), throwable -> onTopicUpdateError(batchId, date, topic, subjectId, throwable)));
    }

    /**
     * Not an override, so callers need the concrete presenter type. Its error tag MARK_TOPIC_API
     * routes a retry back here instead of to updateTopic.
     */
    public void addTopic(final int batchId, final String date, final String topic, final int subjectId) {
        ((AttendanceView) getView()).showLoading();
        getCompositeDisposable().add(getDataManager()
                .updateAttendance(getDataManager().getAuthToken(), batchId, buildTopicParams(date, topic, subjectId))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> onTopicAddSuccess(baseResponseModel), throwable -> onTopicAddError(batchId, date, topic, subjectId, throwable)));
    }

    /**
     * Both topic success paths end in onTopicSaved. Only the toast text tells an add from an
     * update.
     */
    private void onTopicAddSuccess(BaseResponseModel baseResponseModel) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        ((AttendanceView) getView()).hideLoading();
        ((AttendanceView) getView()).showToast(R.string.topic_added_successfully);
        ((AttendanceView) getView()).onTopicSaved();
    }

    /**
     * Error callback for addTopic. Its bundle holds the four topic-call arguments under the keys
     * retryApiCall reads for MARK_TOPIC_API.
     */
    private void onTopicAddError(int batchId, String date, String topic, int subjectId, Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_BATCH_ID", batchId);
        bundle.putString("param_date_string", date);
        bundle.putString("PARAM_TOPIC", topic);
        bundle.putInt("PARAM_BATCH_SUBJECT_ID", subjectId);
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException)throwable, bundle, "MARK_TOPIC_API");
        }
        ((AttendanceView) getView()).hideLoading();
    }

    /**
     * Success handler for updateTopic. It differs from onTopicAddSuccess only in the toast string.
     */
    private void onTopicUpdateSuccess(BaseResponseModel baseResponseModel) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        ((AttendanceView) getView()).hideLoading();
        ((AttendanceView) getView()).showToast(R.string.topic_updated_successfully);
        ((AttendanceView) getView()).onTopicSaved();
    }

    /**
     * Error callback for updateTopic. The UPDATE_TOPIC_API tag sends a retry to updateTopic rather
     * than addTopic.
     */
    private void onTopicUpdateError(int batchId, String date, String topic, int subjectId, Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_BATCH_ID", batchId);
        bundle.putString("param_date_string", date);
        bundle.putString("PARAM_TOPIC", topic);
        bundle.putInt("PARAM_BATCH_SUBJECT_ID", subjectId);
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException)throwable, bundle, "UPDATE_TOPIC_API");
        }
        ((AttendanceView) getView()).hideLoading();
    }

    /**
     * The body carries only date, topic and optional class. For example, subjectId -1 gives
     * {attDate: date, topicName: topic}, with no students or sendSms, so the attendance list is
     * not part of a topic save.
     */
    public final JsonObject buildTopicParams(String date, String topic, int subjectId) {
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("attDate", date);
        requestParams.addProperty("topicName", topic);
        if (subjectId != -1)
            requestParams.addProperty("classId", subjectId);
        return requestParams;
    }

    /**
     * The body comes from buildUpdateAttendanceParams, which carries no topic. That is why the
     * error bundle below has no topic key.
     */
    @Override
    public void updateAttendance(final int batchId, final String date, final JsonArray attendanceList, final boolean sendSms, final int subjectId) {
        ((AttendanceView) getView()).showLoading();
        getCompositeDisposable().add(getDataManager()
                .updateAttendance(getDataManager().getAuthToken(), batchId, buildUpdateAttendanceParams(date, attendanceList, sendSms, subjectId))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> onUpdateAttendanceSuccess(baseResponseModel), throwable -> onUpdateAttendanceError(batchId, date, attendanceList, sendSms, subjectId, throwable)));
    }

    /**
     * Here onAttendanceUpdated is called before the toast, which is the reverse of the mark path's
     * order.
     */
    private void onUpdateAttendanceSuccess(BaseResponseModel baseResponseModel) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        ((AttendanceView) getView()).hideLoading();
        ((AttendanceView) getView()).onAttendanceUpdated();
        ((AttendanceView) getView()).showToast(R.string.attendance_updated_successfully);
    }

    /**
     * Error callback for updateAttendance. It stores the list as JSON text and the SMS flag so the
     * Update_Attendance_API retry can rebuild the same request.
     */
    private void onUpdateAttendanceError(int batchId, String date, JsonArray attendanceList, boolean sendSms, int subjectId, Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_BATCH_ID", batchId);
        bundle.putString("param_date_string", date);
        bundle.putString("param_json_array", new Gson().toJson(attendanceList));
        bundle.putBoolean("PARAM_SEND_SMS", sendSms);
        bundle.putInt("PARAM_BATCH_SUBJECT_ID", subjectId);
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException)throwable, bundle, "Update_Attendance_API");
        }
        ((AttendanceView) getView()).hideLoading();
    }

    /**
     * Same shape as buildMarkAttendanceParams without topicName. For example, subjectId 3 and
     * sendSms false give {attDate, classId: 3, students, sendSms: 0}.
     */
    public final JsonObject buildUpdateAttendanceParams(String date, JsonArray list, boolean sendSms, int subjectId) {
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("attDate", date);
        if (subjectId != -1)
            requestParams.addProperty("classId", subjectId);
        requestParams.add("students", list);
        requestParams.addProperty("sendSms", sendSms ? 1 : 0);
        return requestParams;
    }

    @Override
    public boolean isBatchSelected(int batchId) {
        // True only when batchId equals the batch id the data manager currently holds as selected.
        return batchId == getDataManager().getSelectedBatchId();
    }

    @Override
    public void retryApiCall(Bundle bundle, String tag) {
        // Each tag matches one error callback. A tag not listed falls out of the switch and
        // nothing is retried.
        switch (tag) {
            case "Attendance_History_API":
                // Bundle.getInt returns 0 if the key is missing. Every error callback here writes
                // this key, so a bundle from these callbacks always has it.
                int batchId = bundle.getInt("PARAM_BATCH_ID");
                String dateString = bundle.getString("param_date_string");
                // A history retry passes the absent filter of the first request.
                fetchAttendanceHistory(batchId, dateString, bundle.getInt("PARAM_BATCH_SUBJECT_ID"), bundle.getInt("PARAM_ABSENT", Constants.YesNoInvalid.NO.getValue()));
                break;

            case "Mark_Attendance_API":
                String jsonString = bundle.getString("param_json_array");
                // Restores the attendance list serialised by onMarkAttendanceError before
                // re-issuing the call.
                JsonArray attendanceList = new Gson().fromJson(jsonString, JsonArray.class);
                // Re-calling markAttendance shows loading again and, on failure, builds a fresh
                // bundle, so repeated retries keep working.
                markAttendance(bundle.getInt("PARAM_BATCH_ID"), bundle.getString("param_date_string"), attendanceList, bundle.getBoolean("PARAM_SEND_SMS"), bundle.getInt("PARAM_BATCH_SUBJECT_ID"), bundle.getString("PARAM_TOPIC"));
                break;

            case "Update_Attendance_API":
                String updatedJsonString = bundle.getString("param_json_array");
                JsonArray updatedAttendanceList = new Gson().fromJson(updatedJsonString, JsonArray.class);
                // Restores the list and SMS flag saved by onUpdateAttendanceError and re-issues
                // updateAttendance.
                updateAttendance(bundle.getInt("PARAM_BATCH_ID"), bundle.getString("param_date_string"), updatedAttendanceList, bundle.getBoolean("PARAM_SEND_SMS"), bundle.getInt("PARAM_BATCH_SUBJECT_ID"));
                break;

            case "MARK_TOPIC_API":
                // The MARK_TOPIC_API tag comes from onTopicAddError, so the retry goes back to
                // addTopic.
                addTopic(bundle.getInt("PARAM_BATCH_ID"), bundle.getString("param_date_string"), bundle.getString("PARAM_TOPIC"), bundle.getInt("PARAM_BATCH_SUBJECT_ID"));
                break;

            case "UPDATE_TOPIC_API":
                // The UPDATE_TOPIC_API tag comes from onTopicUpdateError and goes back to
                // updateTopic.
                updateTopic(bundle.getInt("PARAM_BATCH_ID"), bundle.getString("param_date_string"), bundle.getString("PARAM_TOPIC"), bundle.getInt("PARAM_BATCH_SUBJECT_ID"));
                break;
        }
    }
}
