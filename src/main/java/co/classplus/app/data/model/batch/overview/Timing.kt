package co.classplus.app.data.model.batch.overview

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** A weekly class of a batch: its day (0 = Sunday), start and end ("HH:mm"), subject and tutor. Parcelled as its JSON. */
class Timing(
    val day: Int = 0,
    val start: String? = null,
    val end: String? = null,
    val subjectName: String? = null,
    val facultyName: String? = null,
    val facultyImageUrl: String? = null
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Timing> {
            // All parameters have defaults, so Gson uses the no-arg constructor. A missing day
            // therefore reads 0, which is Sunday.
            override fun createFromParcel(source: Parcel): Timing = Gson().fromJson(source.readString(), Timing::class.java)

            override fun newArray(size: Int) = arrayOfNulls<Timing>(size)
        }
    }
}
