/*
 * Runs the batch actions (archive, delete, co-owner removal, settings fetch, co-owner permission
 * update and tab-order save) by calling the data manager with the stored auth token. Each call
 * subscribes on the io scheduler and observes on the ui scheduler. Every request first shows
 * loading, and its handler hides it only while the view is still attached. On a RetrofitException,
 * most error handlers put the request arguments into a Bundle under an API name and pass both to
 * handleError. retryFailedRequest reads the same keys back to reissue the call, so the keys
 * written and the keys read must stay identical.
 */
package batch.presenter;

import android.os.Bundle;

import co.classplus.app.data.model.base.BaseResponseModel;
import co.classplus.app.data.model.batch.list.BatchCoownerSettings;
import co.classplus.app.data.model.batch.settings.BatchSettingsModel;
import co.classplus.app.data.model.batchV2.ArchiveBatchesResponse;
import co.classplus.app.data.model.login_signup_otp.OrganizationDetails;
import co.classplus.app.data.network.retrofit.RetrofitException;
import co.classplus.app.ui.base.BasePresenter;
import co.jarvis.seth.R;

import javax.inject.Inject;

import app.enums.Constants;

import data.ApiService;
import schedulers.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;
import params.RequestParams;

import java.util.ArrayList;

import co.classplus.app.data.model.batch.settings.SoldaNixOrderSettings;
import co.classplus.app.data.model.batch.settings.SoldaNixOrderSettings.SoldaNixBaseModel.SoldaNixModel;

/**
 * Generic in the view type, yet every call site casts getView() to BatchView to reach the loading
 * and result callbacks.
 */
public class BatchPresenter<V extends BatchView> extends BasePresenter<V> implements BatchPresenterContract<V> {

    @Inject
    public BatchPresenter(ApiService apiService,
                          SchedulerProvider schedulerProvider,
                          CompositeDisposable compositeDisposable) {
        super(apiService, schedulerProvider, compositeDisposable);
    }

    /**
     * isArchive and isForce go out as the isArchive and isForcefully body fields. Adding the
     * subscription to the composite disposable lets it be disposed along with the presenter.
     */
    @Override
    public void archiveBatch(String batchCode, int isArchive, int isForce) {
        ((BatchView) getView()).showLoading();
        // The success callback receives isForce before isArchive.
        getCompositeDisposable().add(getDataManager().archiveBatch(getDataManager().getAuthToken(), buildArchiveParams(batchCode, isArchive, isForce))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(archiveBatchesResponse ->
                        onArchiveSuccess(isForce, isArchive, archiveBatchesResponse), throwable ->
                        onArchiveError(batchCode, isArchive, isForce, throwable)));
    }

    @Override
    public void deleteBatch(String batchCode) {
        ((BatchView) getView()).showLoading();
        // Only the batch code is sent. On error the code is kept under param_batch_code so a retry
        // can send it again.
        getCompositeDisposable().add(getDataManager().deleteBatch(getDataManager().getAuthToken(), batchCode).subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel ->
                        onDeleteSuccess(baseResponseModel), throwable -> onDeleteError(batchCode, throwable)));
    }

    @Override
    public void removeCowner(int batchId, int coownerId) {
        ((BatchView) getView()).showLoading();
        // batchId travels as its own argument, while the co-owner id goes in the request body
        // built by buildCownerParams.
        getCompositeDisposable().add(getDataManager().deleteCoowner(getDataManager().getAuthToken(), batchId, buildCownerParams(coownerId))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel ->
                        onRemoveCownerSuccess(baseResponseModel), throwable ->
                        onRemoveCownerError(batchId, coownerId, throwable)));
    }

    @Override
    public void fetchBatchSettings(String batchCode) {
        ((BatchView) getView()).showLoading();
        // On success the view receives only the inner batch settings object, not the whole
        // response model.
        getCompositeDisposable().add(getDataManager().getBatchSettings(getDataManager().getAuthToken(), batchCode)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(batchSettingsModel ->
                        onSettingsLoaded(batchSettingsModel), throwable ->
                        onSettingsError(batchCode, throwable)));
    }

    @Override
    public void updateCownerPermission(String batchCode, BatchCoownerSettings.PERMISSIONS type, boolean permission) {
        ((BatchView) getView()).showLoading();
        // The body holds a single field whose key is the permission type's value, so one call
        // changes exactly one permission.
        getCompositeDisposable().add(getDataManager().updateCoownerPermission(getDataManager().getAuthToken(), batchCode, buildPermissionParams(type, permission))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel ->
                        onPermissionUpdated(type, baseResponseModel), throwable ->
                        onPermissionError(type, batchCode, permission, throwable)));
    }

    @Override
    public boolean hasResourcesFeature() {
        // Organization details may be absent, and in that case the feature is reported as off.
        OrganizationDetails details = getOrganizationDetails();
        // The flag is an int compared with the YES value, so any other value, including an invalid
        // marker, counts as no.
        return details != null && details.getIsResourcesFeature() ==
                Constants.YesNoInvalid.YES.getValue();
    }

    @Override
    public boolean isOwner(int userId) {
        // Compares against the user id held by the data manager, so the answer follows whoever is
        // signed in when this is called.
        return userId == getDataManager().getUserId();
    }

    @Override
    public void retryFailedRequest(Bundle bundle, String apiName) {
        // Dispatches on the API name stored by the error handlers; an unknown name does nothing.
        // apiName must be non-null, since equals is called on it.
        if (apiName.equals("Batch_Settings_API")) {
            // The settings error handler stored the batch code under the API name itself, so the
            // API name doubles as the bundle key here.
            fetchBatchSettings(bundle.getString(apiName));
        }
        else if (apiName.equals("Update_Permission_API")) {
            // The permission comes back as a Serializable and is cast to the enum; the error
            // handler stored it with putSerializable.
            updateCownerPermission(bundle.getString("param_batch_code"),
                    (BatchCoownerSettings.PERMISSIONS) bundle.getSerializable("param_permission"),
                    bundle.getBoolean("param_permission_value"));
        }
        else if (apiName.equals("Delete_Batch_API")) {
            deleteBatch(bundle.getString("param_batch_code"));
        }
        else if (apiName.equals("ARCHIVE_API")) {
            // Example: a failed forced archive stored PARAM_IS_ARCHIVE=1 and PARAM_IS_FORCE=1, so
            // the retry resends 1 and 1. An absent key reads as 0 from getInt.
            archiveBatch(bundle.getString("param_batch_code"), bundle
                    .getInt("PARAM_IS_ARCHIVE"), bundle.getInt("PARAM_IS_FORCE"));
        }
        else if (apiName.equals("DELETE_COWNER_API")) {
            removeCowner(bundle.getInt("param_batch_id"), bundle.getInt("param_cowner_id"));
        }
    }

    /**
     * Kept public so the body can be built apart from the network call.
     */
    public final RequestParams buildArchiveParams(String code, int isArchive, int isForce) {
        RequestParams params = new RequestParams();
        params.addString("batchCode", code);
        params.addInt("isArchive", isArchive);
        params.addInt("isForcefully", isForce);
        return params;
    }

    public final RequestParams buildCownerParams(int coownerId) {
        RequestParams requestParams = new RequestParams();
        requestParams.addInt("coownerId", coownerId);
        return requestParams;
    }

    public final RequestParams buildPermissionParams(BatchCoownerSettings.PERMISSIONS type,
                                                boolean permission) {
        RequestParams params = new RequestParams();
        // Example: permission true becomes 1 and false becomes 0, under the key given by
        // type.getValue().
        params.addInt(type.getValue(), permission ? 1 : 0);
        return params;
    }

    private void onPermissionUpdated(BatchCoownerSettings.PERMISSIONS type,
                                     BaseResponseModel baseResponseModel) throws Exception {
        // The response may arrive after the view detaches; the guard then drops it without
        // touching the view.
        if (isViewAttached()) {
            ((BatchView) getView()).hideLoading();
            ((BatchView) getView()).onPermissionUpdateSuccess(type);
        }
    }

    /**
     * Unlike the other error paths, the view is told about the failed permission for any
     * throwable, before the retry bundle is built.
     */
    private void onPermissionError(BatchCoownerSettings.PERMISSIONS type, String batchCode, boolean isEnabled, Throwable throwable) throws Exception {
        if (isViewAttached()) {
            ((BatchView) getView()).hideLoading();
            ((BatchView) getView()).onPermissionUpdateFailed(type);
            Bundle bundle = new Bundle();
            bundle.putString("param_batch_code", batchCode);
            bundle.putSerializable("param_permission", type);
            bundle.putBoolean("param_permission_value", isEnabled);
            // Only Retrofit errors reach handleError with a retry bundle; any other throwable just
            // hides loading and reports the failure.
            if (throwable instanceof RetrofitException) {
                handleError((RetrofitException) throwable, bundle, "Update_Permission_API");
            }
        }
    }


    private void onSettingsLoaded(BatchSettingsModel batchSettingsModel) throws Exception {
        if (isViewAttached()) {
            ((BatchView) getView()).hideLoading();
            ((BatchView) getView()).onBatchSettingsFetched(batchSettingsModel.getBatchSettings());
        }
    }

    private void onSettingsError(String batchCode, Throwable throwable) throws Exception {
        if (isViewAttached()) {
            ((BatchView) getView()).hideLoading();
            Bundle bundle = new Bundle();
            // The key matches what retryFailedRequest reads for Batch_Settings_API.
            bundle.putString("Batch_Settings_API", batchCode);
            if (throwable instanceof RetrofitException) {
                handleError((RetrofitException) throwable, bundle, "Batch_Settings_API");
            }
        }
    }

    private void onRemoveCownerSuccess(BaseResponseModel baseResponseModel) throws Exception {
        if (isViewAttached()) {
            ((BatchView) getView()).hideLoading();
            ((BatchView) getView()).onCoownerRemoved(baseResponseModel.getMessage());
        }
    }

    private void onRemoveCownerError(int batchId, int cownerId, Throwable throwable) throws Exception {
        if (isViewAttached()) {
            ((BatchView) getView()).hideLoading();
            // Here the server's error message is shown before handleError gets the retry bundle;
            // non-Retrofit errors only hide loading.
            if (throwable instanceof RetrofitException) {
                ((BatchView) getView()).showErrorMessage(((RetrofitException) throwable).getErrorMessage());
                Bundle bundle = new Bundle();
                bundle.putInt("param_batch_id", batchId);
                bundle.putInt("param_cowner_id", cownerId);
                handleError((RetrofitException) throwable, bundle, "DELETE_COWNER_API");
            }
        }
    }

    private void onDeleteSuccess(BaseResponseModel baseResponseModel) throws Exception {
        if (isViewAttached()) {
            ((BatchView) getView()).hideLoading();
            ((BatchView) getView()).onBatchDeleted();
        }
    }

    private void onDeleteError(String batchCode, Throwable throwable) throws Exception {
        if (isViewAttached()) {
            ((BatchView) getView()).hideLoading();
            Bundle bundle = new Bundle();
            bundle.putString("param_batch_code", batchCode);
            if (throwable instanceof RetrofitException) {
                handleError((RetrofitException) throwable, bundle, "Delete_Batch_API");
            }
        }
    }

    /**
     * The parameters come in isForce-then-isArchive order, matching the lambda in archiveBatch.
     */
    private void onArchiveSuccess(int isForce, int isArchive, ArchiveBatchesResponse archiveBatchesResponse) throws Exception {
        if (isViewAttached()) {
            ((BatchView) getView()).hideLoading();
            // A toast is shown only for a forced change; isArchive then picks archived (1) or
            // unarchived (any other value).
            if (isForce == 1) {
                // Example: isForce=1, isArchive=0 shows the unarchived toast; isForce=0 shows no
                // toast. Either way the view gets the response data and isForce.
                if (isArchive == 1) {
                    ((BatchView) getView()).showToast(R.string.batch_archived);
                }
                else {
                    ((BatchView) getView()).showToast(R.string.batch_unarchived);
                }
            }
            ((BatchView) getView()).onArchiveStatusUpdated(archiveBatchesResponse.getData(), isForce);
        }
    }

    private void onArchiveError(String batchCode, int isArchive, int isForce, Throwable throwable) throws Exception {
        if (isViewAttached()) {
            ((BatchView) getView()).hideLoading();
            // Same pattern as the co-owner error: show the message, then hand the bundle with all
            // three archive arguments to handleError for retry.
            if (throwable instanceof RetrofitException) {
                ((BatchView) getView()).showErrorMessage(((RetrofitException) throwable).getErrorMessage());
                Bundle bundle = new Bundle();
                bundle.putString("param_batch_code", batchCode);
                bundle.putInt("PARAM_IS_ARCHIVE", isArchive);
                bundle.putInt("PARAM_IS_FORCE", isForce);
                handleError((RetrofitException) throwable, bundle, "ARCHIVE_API");
            }
        }
    }

    // Batch settings: the tab order that the settings screen saves; the server answers it as stored.
    @Override
    public void saveTabOrder(String batchCode, ArrayList<SoldaNixModel> tabs) {
        ((BatchView) getView()).showLoading();
        // The tabs are wrapped in the base model for the body, and the view receives the tabs the
        // server returned. Errors go to the single-argument handleError, so no retry bundle is
        // recorded.
        getCompositeDisposable().add(getDataManager().updateBatchTabs(getDataManager().getAuthToken(), batchCode,
                        new SoldaNixOrderSettings.SoldaNixBaseModel(tabs))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(orderSettings -> {
                    if (isViewAttached()) {
                        ((BatchView) getView()).hideLoading();
                        ((BatchView) getView()).onTabOrderSaved(orderSettings.getData().getTabs());
                    }
                }, this::handleError));
    }
}
