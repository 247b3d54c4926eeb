/*
 * A batch's owner or co-owner built on the shared user record. It crosses screens in a Parcel as
 * one JSON string: writeToParcel writes the string and CREATOR reads it back, so both sides depend
 * on the same Gson form.
 */
package co.classplus.app.data.model.batch.settings

import android.os.Parcel
import android.os.Parcelable
import co.classplus.app.data.model.base.UserBaseModel
import com.google.gson.Gson

/** A batch's owner or co-owner (its faculty). Parcelled as its JSON. */
class BatchOwner(id: Int = -1, name: String = "", imageUrl: String? = null) :
    UserBaseModel(id = id, name = name, imageUrl = imageUrl), Parcelable {

    /**
     * Gson writes every field, including those inherited from UserBaseModel such as mobile and
     * email, not only the three constructor arguments.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BatchOwner> {
            // Reads the single string that writeToParcel wrote and rebuilds the whole record from
            // it.
            override fun createFromParcel(source: Parcel): BatchOwner = Gson().fromJson(source.readString(), BatchOwner::class.java)

            override fun newArray(size: Int) = arrayOfNulls<BatchOwner>(size)
        }
    }
}
