package co.classplus.app.data.model.batch.settings

import co.classplus.app.data.model.base.BaseResponseModel

/** The answer to saving a batch's tab order: `data`, the tabs as the server stored them. */
class SoldaNixOrderSettings(val data: SoldaNixBaseModel? = null) : BaseResponseModel() {

    /** A batch's tabs, in the order they show. */
    class SoldaNixBaseModel(val tabs: ArrayList<SoldaNixModel>? = null) {

        /** One tab: its id (Int.MAX_VALUE for the one that always shows), its label, and whether it shows (1) or not (0). */
        class SoldaNixModel(val id: Int? = null, val label: String? = null, var isActive: Int? = null)
    }
}
