package co.classplus.app.data.model.common.deeplink

/** A live-class deeplink's parameters (its paramList JSON): the session and the live stack it runs on ("agora", "hms"). */
class ParamList(val sessionId: String? = null, val stackType: String? = null)
