package co.classplus.app.data.model.batch.settings

import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.model.base.UserBaseModel
import co.classplus.app.data.model.batch.list.BatchCoownerSettings
import co.classplus.app.data.model.batch.settings.SoldaNixOrderSettings.SoldaNixBaseModel.SoldaNixModel
import com.google.gson.annotations.SerializedName

/** The batch-settings answer: `data`, the batch's settings. */
class BatchSettingsModel(@SerializedName("data") val batchSettings: BatchSettings? = null) : BaseResponseModel() {

    /** A batch's settings: its archive state, its co-owners and what they may do, and its tabs in order. */
    class BatchSettings(
        val batchId: Int = -1,
        val batchCode: String? = null,
        val name: String? = null,
        val isArchive: Int? = null,
        val coowners: ArrayList<UserBaseModel>? = null,
        val coownerSettings: BatchCoownerSettings? = null,
        val tabs: ArrayList<SoldaNixModel>? = null
    )
}
