package co.classplus.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import co.classplus.app.ui.base.Selectable

/** A student as a list shows it: a parent's child, a batch member. */
class StudentBaseModel(
    val studentId: Int = -1,
    name: String? = null,
    imageUrl: String? = null,
    var signedUp: Int = 0
) : UserBaseModel(name = name.orEmpty(), imageUrl = imageUrl), Parcelable, Selectable {

    // Student select: the name it is listed under, and whether it is ticked.
    override val label get() = name

    /**
     * Not written to the parcel, so a parcelled copy always comes back unticked.
     */
    override var isSelected = false

    /**
     * The write order must match the constructor arguments read in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(studentId)
        dest.writeString(name)
        dest.writeString(imageUrl)
        dest.writeInt(signedUp)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StudentBaseModel> {
            // Reads studentId, name, imageUrl and signedUp in the order they were written. A null
            // name comes back as "" through the constructor.
            override fun createFromParcel(source: Parcel) =
                StudentBaseModel(source.readInt(), source.readString(), source.readString(), source.readInt())

            override fun newArray(size: Int) = arrayOfNulls<StudentBaseModel>(size)
        }
    }
}
