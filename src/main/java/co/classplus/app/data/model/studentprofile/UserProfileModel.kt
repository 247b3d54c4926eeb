package co.classplus.app.data.model.studentprofile

import android.os.Parcel
import android.os.Parcelable
import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.classplus.app.data.model.studentprofile.info.InfoAdapterModel
import com.google.gson.Gson

/** A profile's user: whose tabs the profile's pages show. */
class MetaData(val userId: Int? = null, val name: String? = null, val imageUrl: String? = null, val type: Int? = null) :
    JsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = jsonCreator<MetaData>()
    }
}

/** One of the profile's tabs, as the server lists them; its category says which page it is. */
class Tab(
    val tabCategory: Int? = null,
    val name: String? = null,
    val filters: ArrayList<SubTabFilter>? = null,
    val subTabs: ArrayList<SubTabs>? = null
) {
    /**
     * tabCategory values. The page shown for a tab is picked by these numbers, so they must match
     * what the server sends.
     */
    companion object {
        const val INFO = 1
        const val BATCHES = 2
        const val PERFORMANCE = 3
        const val SUBMITTED = 4
        const val NOT_SUBMITTED = 5
        // profile payments tab
        const val PAYMENTS = 6
    }
}

/** A page of a tab (the performance tab's test kinds), with the filters its sheet offers. */
class SubTabs(val id: Int? = null, val name: String? = null, val filters: ArrayList<SubTabFilter>? = null) : JsonParcelable() {
    companion object {
        /**
         * Same static CREATOR as MetaData's.
         */
        @JvmField
        val CREATOR = jsonCreator<SubTabs>()
    }
}

/** A filter that a tab's sheet offers: its key names it (dateRange, testType, batchIdColl, courses). */
class SubTabFilter(val key: String? = null)

/** A user's profile as the server answers it: the user, the tabs, the info sections and the batches. */
class UserProfileResponse(val data: Data? = null) : BaseResponseModel() {
    class Data(
        val metaData: MetaData? = null,
        val tabs: ArrayList<Tab>? = null,
        val sections: ArrayList<InfoAdapterModel>? = null,
        val batches: ArrayList<BatchProgressModel>? = null,
        val isEditable: Int? = null
    )
}

/** A parcel that carries its object as JSON. */
abstract class JsonParcelable : Parcelable {
    /**
     * Gson serializes the runtime class, so a subclass's own fields go into the string too.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0
}

/**
 * The reified T fixes the class to read back at each call site. It must be the same class the
 * object was written as, or the fields T lacks are dropped.
 */
inline fun <reified T> jsonCreator() = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = Gson().fromJson(source.readString(), T::class.java)

    // The array starts as all nulls, as Parcelable.Creator expects.
    override fun newArray(size: Int) = arrayOfNulls<T>(size)
}
