package co.classplus.app.data.model.common.deeplink

/** Where a tap leads: the screen's name and its parameters, as the server sends them. */
class DeeplinkModel(
    var screen: String? = null,
    var paramOne: String? = null,
    var paramTwo: String? = null,
    var paramThree: String? = null,
    var paramFour: String? = null,
    var paramFive: String? = null,
    var paramSix: String? = null,
    var paramSeven: String? = null,
    var paramList: String? = null,
    var clickSource: String? = null,
    var variables: com.google.gson.JsonObject? = null
)

/** The survey the org asks its users to fill in: where it opens. */
class SurveyData(val deeplink: DeeplinkModel? = null)

/**
 * Every field has a default, so Gson builds this even from an answer without data and leaves data
 * null.
 */
class SurveyResponse(val data: SurveyData? = null) : co.classplus.app.data.model.base.BaseResponseModel()
