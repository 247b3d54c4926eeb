package co.classplus.app.ui.common.videostore.batchdetail

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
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
    private val overview: CourseOverviewFragment?
        get() = supportFragmentManager.findFragmentById(binding.fragmentContainer.id) as? CourseOverviewFragment
    private var amount: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnlineBatchDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = intent.getStringExtra(PARAM_COURSE_NAME)
        if (savedInstanceState == null) {
            val courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
            supportFragmentManager.beginTransaction()
                .add(binding.fragmentContainer.id, CourseOverviewFragment.newInstance(courseId, false, title?.toString()))
                .commit()
        }
    }

    /** The tab's views are ready: the overview is fetched. */
    override fun onViewSetUp() {
        overview?.loadCourseData()
    }

    override fun showMetadata(metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel?) = Unit

    override fun setCourseName(name: String?) {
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

    override fun onCouponStateUpdated(couponStatus: Int, couponCode: String?) = Unit

    override fun onUserStateEvent(event: String, hasCoupon: Boolean) = Unit

    override fun logEvent(event: String, hasCoupon: Boolean) = Unit

    override fun showShareOptions(socialLinks: ArrayList<DeeplinkModel>) = Unit

    override fun showShareLinks(socialLinks: ArrayList<DeeplinkModel>) = showShareOptions(socialLinks)

    /** The course's content list. */
    override fun navigateToContent() {
        startActivity(
            Intent(this, ContentActivity::class.java)
                .putExtra(PARAM_COURSE_ID, intent.getIntExtra(PARAM_COURSE_ID, -1))
                .putExtra(PARAM_COURSE_NAME, title?.toString())
        )
    }

    override fun onRefresh() {
        overview?.loadCourseData()
    }

    override fun publishCourse() = Unit

    override fun openDefaultAction() = Unit

    override fun setAddressId(addressId: Int?) = Unit

    override fun openCheckoutSummary(couponStatus: Int, courseName: String?) = Unit

    override fun openCourseSection(section: String, isAddToCart: Boolean) = Unit

    override fun onBackRequested() = finish()

    companion object {
        const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"
    }
}
