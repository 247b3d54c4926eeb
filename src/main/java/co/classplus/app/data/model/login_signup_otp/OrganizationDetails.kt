package co.classplus.app.data.model.login_signup_otp

/** The signed-in user's organisation and its settings. */
class OrganizationDetails(
    val orgId: Int = -1,
    val name: String? = null,
    val appIconUrl: String? = null,
    val appUrl: String? = null,
    val latestApkVersion: String? = null,
    val apkURL: String? = null,
    val isForceUpdateAPKEnabled: Int = 0,
    val isShareOnFacebookVisible: Int? = null,
    val isWebSocketEnabled: Int? = null,
    val surveyEnabled: Int? = null,
    val showTCAcceptedDialog: Int? = null,
    // batch details: share by the system sheet (else WhatsApp); classes held offline
    val isGenericShare: Int? = null,
    val isOfflineClassMode: Int? = null,
    @get:JvmName("getIsResourcesFeature") val isResourcesFeature: Int = 0,
    val isInternational: Int? = null,
    // profile payments: the tax rate (percent) on the org's fees
    val taxValue: Double = 0.0
) {
    /**
     * Reads name on each call, so the two always agree.
     */
    val orgName: String?
        get() = name
}

/** The org-details answer: `data.organizationDetails`. */
class OrgDetailsData(val organizationDetails: OrganizationDetails? = null)

/**
 * Has no status or message, so Gson drops them if they are sent.
 */
class OrgDetailsResponse(@com.google.gson.annotations.SerializedName("data") val orgDetailsData: OrgDetailsData? = null)
