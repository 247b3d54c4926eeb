package co.classplus.app.data.model.batch.list

import co.classplus.app.data.model.base.BaseResponseModel

/** The server's answer with a batch (its details, or its overview cards). */
class BatchResponse(val data: BatchList? = null) : BaseResponseModel()
