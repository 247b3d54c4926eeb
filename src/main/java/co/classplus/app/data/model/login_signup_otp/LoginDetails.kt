/*
 * Holds the signed-in user's record for each role, with extra fields only for tutors and parents.
 */
package co.classplus.app.data.model.login_signup_otp

import co.classplus.app.data.model.base.StudentBaseModel
import co.classplus.app.data.model.base.UserBaseModel

// The signed-in user's details by role, read from the user's record.

class TutorLoginDetails(
    var user: UserBaseModel? = null,
    val premiumType: String? = null,
    val premiumStatus: Int? = null,
    val premiumExpiry: String? = null
)

class StudentLoginDetails(var user: UserBaseModel? = null)

/**
 * Starts with an empty children list when it is built without children. user is var, so it can be
 * replaced after reading.
 */
class ParentLoginDetails(var user: UserBaseModel? = null, val children: ArrayList<StudentBaseModel> = ArrayList())

class GuestLoginDetails(var user: UserBaseModel? = null)
