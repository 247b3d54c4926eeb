package batch.presenter;

import android.os.Bundle;

import java.util.ArrayList;

import co.classplus.app.data.model.batch.list.BatchCoownerSettings;
import co.classplus.app.data.model.batch.settings.SoldaNixOrderSettings.SoldaNixBaseModel.SoldaNixModel;

/** What a batch's settings screen asks of its presenter (BatchPresenter). */
public interface BatchPresenterContract<V extends BatchView> {

    void attachView(V view);

    void detachView();

    /**
     * With isForce 0 nothing changes yet; the view gets onArchiveStatusUpdated and asks for
     * confirmation.
     */
    void archiveBatch(String batchCode, int isArchive, int isForce);

    void deleteBatch(String batchCode);

    void removeCowner(int batchId, int coownerId);

    void fetchBatchSettings(String batchCode);

    /**
     * The outcome comes back through the view's onPermissionUpdateSuccess or
     * onPermissionUpdateFailed for this type.
     */
    void updateCownerPermission(String batchCode, BatchCoownerSettings.PERMISSIONS type, boolean permission);

    boolean hasResourcesFeature();

    boolean isOwner(int userId);

    void retryFailedRequest(Bundle bundle, String apiName);

    /** Repeats the last failed call that was kept for a retry, if any. */
    void retryLastRequest();

    void saveTabOrder(String batchCode, ArrayList<SoldaNixModel> tabs);
}
