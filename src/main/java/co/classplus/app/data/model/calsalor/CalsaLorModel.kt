/*
 * Holds the tutor dashboard's answer: the status and message come from BaseResponseModel, and the
 * counts come from the `data` key, mapped onto calsaLor.
 */
package co.classplus.app.data.model.calsalor

import co.classplus.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The tutor's dashboard answer: `data` holds the counts. */
class CalsaLorModel(@SerializedName("data") val calsaLor: CalsaLor = CalsaLor()) : BaseResponseModel() {

    /**
     * The coin totals arrive as strings, while projectedCoins is a Double. JvmName makes Java
     * callers use getIsLiveClassEnabled() instead of Kotlin's default getter name,
     * isLiveClassEnabled().
     */
    class CalsaLor(
        val batches: Int = 0,
        val students: Int = 0,
        val signedUpStudents: Int = 0,
        val attendances: Int = 0,
        val classes: Int = 0,
        val tests: Int = 0,
        val sms: Int = 0,
        val totalSMS: Int = 0,
        val totalCoins: String = "0",
        val lastMonthCoins: String = "0",
        val projectedCoins: Double = 0.0,
        val projectedTrend: Int = 0,
        @get:JvmName("getIsLiveClassEnabled") val isLiveClassEnabled: Int = 0,
        val liveVideoCreditLeft: String? = null
    )
}
