package batch.presenter;

import java.util.ArrayList;

import co.classplus.app.data.model.batch.list.BatchCoownerSettings;
import co.classplus.app.data.model.batch.settings.BatchSettingsModel;
import co.classplus.app.data.model.batch.settings.SoldaNixOrderSettings.SoldaNixBaseModel.SoldaNixModel;
import co.classplus.app.data.model.batchV2.ArchiveBatchesResponse;
import co.classplus.app.ui.base.BaseView;

/** A batch's settings screen, as BatchPresenter drives it. */
public interface BatchView extends BaseView {

    void onBatchSettingsFetched(BatchSettingsModel.BatchSettings settings);

    /**
     * Success and failure both carry the permission type, so the view can tell which setting the
     * answer is about.
     */
    void onPermissionUpdateSuccess(BatchCoownerSettings.PERMISSIONS type);

    void onPermissionUpdateFailed(BatchCoownerSettings.PERMISSIONS type);

    void onCoownerRemoved(String message);

    void onBatchDeleted();

    /** The batch's archive state after a request; isForce 0: nothing changed yet, the change is to be confirmed. */
    void onArchiveStatusUpdated(ArchiveBatchesResponse.ArchiveStatus status, int isForce);

    /**
     * The tabs sent through saveTabOrder, in their saved order.
     */
    void onTabOrderSaved(ArrayList<SoldaNixModel> tabs);
}
