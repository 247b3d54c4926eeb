package co.classplus.app.data.model.payments.feerecord

import co.classplus.app.data.model.studentprofile.JsonParcelable
import co.classplus.app.data.model.studentprofile.jsonCreator

/** A student's fee record: the instalments screen opens it by its id. */
class FeeRecord(var id: Int? = null) : JsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = jsonCreator<FeeRecord>()
    }
}
