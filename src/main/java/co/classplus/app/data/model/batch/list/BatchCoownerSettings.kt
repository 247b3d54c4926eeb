package co.classplus.app.data.model.batch.list

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** What a batch's owner lets a co-owner do in it (1 = allowed). Parcelled as its JSON. */
class BatchCoownerSettings(
    val studentManagementPermission: Int? = null,
    val attendancePermission: Int? = null,
    val batchEditPermission: Int? = null
) : Parcelable {

    /**
     * Parcelled as JSON. A permission the server left null stays null after unparcelling and does
     * not become 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    /** One permission; its value is its field's name, which the server takes as the key of the flag. */
    enum class PERMISSIONS(val value: String) {
        /**
         * These strings must stay equal to the field names above. Renaming a field without
         * changing its string breaks the key.
         */
        STUDENT_MANAGEMENT("studentManagementPermission"),
        ATTENDANCE("attendancePermission"),
        BATCH_EDIT("batchEditPermission")
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BatchCoownerSettings> {
            override fun createFromParcel(source: Parcel): BatchCoownerSettings =
                Gson().fromJson(source.readString(), BatchCoownerSettings::class.java)

            override fun newArray(size: Int) = arrayOfNulls<BatchCoownerSettings>(size)
        }
    }
}
