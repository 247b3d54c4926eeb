package co.classplus.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A batch's test as the server lists it: its mode (Constants.TestMode), provider
 * (Constants.TestProvider), UTC times, when it falls ([TestDateType] ordinal) and, for a student,
 * the attempts left and whether they attempted it.
 */
class TestBaseModel(
    val batchTestId: Int = -1,
    val batchId: Int = -1,
    val batchName: String? = null,
    val testName: String? = null,
    val tutorName: String? = null,
    val testType: Int = -1,
    val onlineTestType: Int = 0,
    val startTime: String? = null,
    val endTime: String? = null,
    val numberOfAttempts: Long = -1,
    val isAttempted: Int = 0,
    val testDateType: Int = 0,
    val resultCheck: Int = 0
) : Parcelable {

    /**
     * testDateType holds this enum's ordinal: 0 Completed, 1 UpComing, 2 OnGoing. Reordering these
     * entries changes what each stored value means.
     */
    enum class TestDateType { Completed, UpComing, OnGoing }

    /**
     * The whole object goes as one JSON string, so a new field travels without any parcel code.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TestBaseModel> {
            override fun createFromParcel(source: Parcel): TestBaseModel = Gson().fromJson(source.readString(), TestBaseModel::class.java)

            override fun newArray(size: Int) = arrayOfNulls<TestBaseModel>(size)
        }
    }
}

/** The server's answer with a batch's tests, and whether the signed-in tutor may edit their marks. */
class TestListResponse(val data: ArrayList<TestBaseModel> = ArrayList(), val canEditMarks: Int = 0) : BaseResponseModel()
