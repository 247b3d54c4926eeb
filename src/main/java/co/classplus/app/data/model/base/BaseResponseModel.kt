package co.classplus.app.data.model.base

/** The API server's answer envelope: a status and a message; answers with data extend it. */
open class BaseResponseModel(val status: String? = null, val message: String? = null)
