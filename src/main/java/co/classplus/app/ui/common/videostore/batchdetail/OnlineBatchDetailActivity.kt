/*
 * Hosts the course overview fragment and acts as its listener. The fragment's reports of price,
 * coupon and address are kept in fields. The fragment is added only on first creation, and its
 * view-ready callback triggers the data load. When the user buys, the stored fields go into the
 * checkout summary intent. The price and publish actions call the API, toast the server's message
 * and reload the overview.
 */
package co.classplus.app.ui.common.videostore.batchdetail

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.enums.DeeplinkNavigator
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.network.retrofit.RetrofitException
import co.jarvis.seth.R
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.course.overview.CourseOverviewFragment
import app.course.overview.CourseOverviewListener
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.jarvis.seth.databinding.ActivityOnlineBatchDetailBinding

/**
 * A store course's screen: it shows the course's overview tab (CourseOverviewFragment) for the course
 * in PARAM_COURSE_ID, titled with its name, and answers what the tab asks of its host.
 */
class OnlineBatchDetailActivity : AppCompatActivity(), CourseOverviewListener {

    private lateinit var binding: ActivityOnlineBatchDetailBinding
    /**
     * The fragment is looked up on each use rather than held, so after recreation this finds the
     * restored one; it is null before the fragment is attached.
     */
    private val overview: CourseOverviewFragment?
        get() = supportFragmentManager.findFragmentById(binding.fragmentContainer.id) as? CourseOverviewFragment
    /**
     * The amount arrives through setPurchaseAmount or onPriceUpdated; until then it is null, and
     * so is the checkout amount extra.
     */
    private var amount: Long? = null
    private var addressId: Int? = null
    private var couponText: String? = null
    /**
     * Read from the intent on each use; -1 when the extra is absent.
     */
    private val courseId get() = intent.getIntExtra(PARAM_COURSE_ID, -1)
    private val api get() = (application as ClassplusApplication).apiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnlineBatchDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = intent.getStringExtra(PARAM_COURSE_NAME)
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            val courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
            supportFragmentManager.beginTransaction()
                .add(binding.fragmentContainer.id, CourseOverviewFragment.newInstance(courseId, false, title?.toString()))
                .commit()
        }
    }

    /** The tab's views are ready: the overview is fetched. */
    override fun onViewSetUp() {
        // The fragment calls this once its views are set up, and only then is its course data
        // requested.
        overview?.loadCourseData()
    }

    override fun showMetadata(metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel?) = Unit

    override fun setCourseName(name: String?) {
        // A null name keeps the title taken from the intent.
        name?.let { title = it }
    }

    override fun setLoadingState(isLoading: Boolean) = Unit

    override fun setPurchaseAmount(amount: Long) {
        this.amount = amount
    }

    override fun onPriceUpdated(amount: Long) = setPurchaseAmount(amount)

    override fun getPrice() = amount

    override fun getAmount() = amount

    override fun setRecommended(isRecommended: Boolean) = Unit

    override fun setPurchaseState(stateOfPurchase: String) = Unit

    override fun onRedeemIdUpdated(redeemId: String?) = Unit

    override fun onCouponStateUpdated(couponStatus: Int, couponCode: String?) {
        // Status 1 keeps the coupon code; any other status clears it to null.
        couponText = couponCode.takeIf { couponStatus == 1 }
    }

    override fun onUserStateEvent(event: String, hasCoupon: Boolean) = Unit

    override fun logEvent(event: String, hasCoupon: Boolean) = Unit

    /** The course's social links to share on; the one tapped opens. */
    override fun showShareOptions(socialLinks: ArrayList<DeeplinkModel>) {
        // Each row is labelled with paramTwo, or with screen when that is null; the tapped index
        // picks the deeplink to navigate to.
        AlertDialog.Builder(this).setTitle(R.string.share_via)
            .setItems(socialLinks.map { it.paramTwo ?: it.screen }.toTypedArray()) { _, i -> DeeplinkNavigator.navigate(this, socialLinks[i]) }
            .show()
    }

    override fun showShareLinks(socialLinks: ArrayList<DeeplinkModel>) = showShareOptions(socialLinks)

    /** The course's content list. */
    override fun navigateToContent() {
        // Passes the course id and current title, which ContentActivity reads to list this
        // course's content under that name.
        startActivity(
            Intent(this, ContentActivity::class.java)
                .putExtra(PARAM_COURSE_ID, intent.getIntExtra(PARAM_COURSE_ID, -1))
                .putExtra(PARAM_COURSE_NAME, title?.toString())
        )
    }

    /** The tutor's set-selling-price action: the price asked for is stored as theirs. */
    override fun onRefresh() {
        // The number input type allows digits only; text that does not parse, such as an empty
        // field, sends a null price in the JSON body.
        val price = EditText(this).apply {
            id = android.R.id.edit
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        AlertDialog.Builder(this).setTitle(R.string.set_selling_price).setMessage(R.string.selling_price).setView(price)
            .setPositiveButton(R.string.save) { _, _ ->
                change(api.setCoursePrice(api.authToken, courseId, JsonObject().apply { addProperty("price", price.text.toString().toDoubleOrNull()) }))
            }
            .show()
    }

    /**
     * Publishing uses the same send, toast and reload path as a price change.
     */
    override fun publishCourse() = change(api.publishCourse(api.authToken, courseId))

    /** Sends a change of the course; the overview then shows it, or the server's message is shown. */
    private fun change(call: Observable<BaseResponseModel>) {
        // The call runs on the io scheduler, and its result is handled on the main thread, where
        // the toast and the fragment reload must happen.
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            // The reload goes through the fragment, so its screen shows the changed price or
            // published state.
            overview?.loadCourseData()
        }, { Toast.makeText(this, (it as? RetrofitException)?.errorMessage ?: it.message, Toast.LENGTH_SHORT).show() })
    }

    override fun openDefaultAction() = Unit

    override fun setAddressId(addressId: Int?) {
        this.addressId = addressId
    }

    /** The coupon the summary names: the applied one's, when one is. */
    override fun openCheckoutSummary(couponStatus: Int, couponCode: String?) {
        // Only the coupon is recorded here; the summary itself opens from openCourseSection.
        couponText = couponCode.takeIf { couponStatus == 1 }
    }

    /** Buying from the overview: the checkout summary, with the delivery address chosen. */
    override fun openCourseSection(section: String, isAddToCart: Boolean) {
        // Neither the section nor the add-to-cart flag changes anything: each buy opens the
        // checkout summary.
        startActivity(
            Intent(this, CheckoutSummaryActivity::class.java)
                .putExtra(PARAM_COURSE_ID, courseId)
                .putExtra(PARAM_COURSE_NAME, title?.toString())
                .putExtra("PARAM_AMOUNT", amount?.let { String.format("\u20b9%,.2f", it / 100.0) })
                .putExtra("PARAM_COUPON", couponText)
                .putExtra("ADDRESS_ID", addressId)
        )
    }

    /**
     * Back from the fragment just closes this screen.
     */
    override fun onBackRequested() = finish()

    companion object {
        const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"
    }
}
