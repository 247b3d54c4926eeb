package co.classplus.app.data.model.drawer

import co.classplus.app.data.model.common.deeplink.DeeplinkModel

/** One option of the home screen's drawer menu, as the server lists it. */
class DrawerOptionsModel(val displayName: String? = null, val deeplinkModel: DeeplinkModel? = null)

/**
 * data is null, not an empty list, when the answer leaves it out.
 */
class DrawerOptionsResponse(val data: ArrayList<DrawerOptionsModel>? = null) : co.classplus.app.data.model.base.BaseResponseModel()
