package app.course.overview

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.CourseMaxCouponModel
import co.classplus.app.data.model.videostore.overview.CourseMaxDiscountCouponModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import content.ContentPresenter
import coupons.AvailableCouponsAdapter
import coupons.FilterListAdapter
import databinding.CouponSheetBinding
import decoration.SpaceItemDecoration
import extensions.isNotTrue
import extensions.isYes
import extensions.toVisibleOrGone
import javax.inject.Inject
import json.JsonMapper
import kotlin.math.roundToInt
import live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import tracking.Analytics
import app.enums.Constants
import app.enums.DeeplinkNavigator

// This file holds part of the class CourseOverviewFragment: the coupon bottom sheets,
// the upcoming live class callbacks, and the factory that builds the fragment with its arguments.
// Members used here but declared in other parts of the class:
// fun onValidityClick(view: View)
// fun onDismissValidityDialog(view: View)
// fun onDismissInfoDialog(view: View)
// fun onDownloadClick(contentBaseModel: ContentBaseModel, isDownload: Boolean)
// val analytics: ApiService
class CourseOverviewFragment : BaseFragment(), CourseOverviewView,
    ContentPresenter.ContentPresenterCallback, CouponAdapter.LiveClassListener,
    AddressHelper.AddressListener, CoownerView.InstallmentListener,
    UpcomingLiveAdapter.UpcomingLiveListener, UpcomingLiveAdapter2.SheetLiveListener,
    MultipleValidityAdapter.OfflineListener {

    private var selectedItemId: Int? = null
    private var overviewModel: GetOverviewModel.OverViewModel? = null
    private var overviewAdapter: CourseOverviewAdapter? = null
    private var courseName: String? = null
    private var selectedContent: ContentBaseModel? = null
    private lateinit var upcomingProgressBar: ProgressBar
    private lateinit var upcomingNoLiveClassFound: LinearLayout
    private lateinit var upcomingSheetRecyclerView: RecyclerView
    private lateinit var upcomingBottomSheetLiveAdapter: UpcomingLiveAdapter2

    @Inject
    lateinit var presenter: CourseOverviewPresenter<CourseOverviewView>

    private var bottomSheet: BottomSheetDialog? = null
    private var bottomSheetDialog2: BottomSheetDialog? = null
    private var bundleDelegate: AddressHelper? = null
    private var couponContainer: LinearLayout? = null
    private var couponLabelView: TextView? = null
    private var couponCodeInput: EditText? = null
    private var couponActionButton: TextView? = null
    private var couponAdapter: CouponAdapter? = null
    private var coownerView: CoownerView? = null
    private var offlineManager: OfflineManager? = null
    private lateinit var binding: CouponSheetBinding
    private val paramsMap = HashMap<String, String>()
    private var courseId = -1
    private var promotedValidityId = -1

    companion object {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"

        /**
         * Builds the fragment with the course id and name in its arguments; flag is accepted but
         * never stored. A null courseName is put as is, so getString(PARAM_COURSE_NAME) later
         * returns null.
         */
        fun newInstance(courseId: Int, flag: Boolean, courseName: String?): CourseOverviewFragment {
            val bundle = Bundle()
            bundle.putInt(PARAM_COURSE_ID, courseId)
            bundle.putString(PARAM_COURSE_NAME, courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun showCouponSheets() {
        binding.couponsLayout.visibility = View.VISIBLE

        // Tutors get a paged horizontal coupon list; students get no list, only the apply-coupon
        // sheet opened through onValidityClick.
        if (presenter.isTutor()) {
            setupAvailableCouponSheet()

            // First page request (true); this uses the same validity rule as the paging call in
            // the scroll listener, so both must change together.
            if (overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes() && promotedValidityId != -1)
                presenter.fetchCoupons(true, courseId,
                    overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(),
                    promotedValidityId, overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
                )
            else
                presenter.fetchCoupons(true, courseId, overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(), -1, overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId)

            binding.rvCoupons.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

            // The spacing decoration is added each time this runs, so calling showCouponSheets
            // again on the same RecyclerView stacks the gaps.
            context?.resources?.getDimension(R.dimen.ayp_8dp)?.toInt()
                ?.let { SpaceItemDecoration(it, 0) }
                ?.let { binding.rvCoupons?.addItemDecoration(it) }
            couponAdapter = CouponAdapter(requireContext(), ArrayList(), this)
            binding.rvCoupons?.adapter = couponAdapter

            binding.rvCoupons?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastItemPosition = layoutManager.findLastVisibleItemPosition()
                    if (recyclerView.adapter != null) {
                        // Fires when the last item is visible: with 10 coupons loaded, position 9
                        // plus one equals itemCount 10, so the next page is requested.
                        if ((lastItemPosition + 1) == recyclerView.adapter!!.itemCount) {
                            // isLoading() stops a second request while one is in flight on
                            // repeated scroll events, and hasMoreData() stops paging after the
                            // last page.
                            if (!presenter.isLoading() && presenter.hasMoreData()) {

                                // The promoted validity id is only sent when multiple validity is
                                // selected and an id is set; otherwise -1 is passed, the same
                                // value courseId and promotedValidityId start with.
                                if (overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes() && promotedValidityId != -1)
                                    presenter.fetchCoupons(
                                        false, courseId,
                                        overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(),
                                        promotedValidityId, overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
                                    )
                                else
                                    presenter.fetchCoupons(
                                        false,
                                        courseId,
                                        overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(),
                                        -1, overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
                                    )

                            }
                        }
                    }
                }
            })
        } else if (presenter.isStudent()) {
            // Student coupons are fetched once per call, with no paging listener.
            presenter.fetchStudentCoupons(courseId)
            binding.couponsHeading.visibility = View.GONE
            binding.rvCoupons.visibility = View.GONE

            setupStudentCouponSheet()
            binding.applyCouponLayout.setOnClickListener(::onValidityClick)
        }
    }

    override fun onGoLive(upcomingLiveModel: UpcomingLiveModel, position: Int) {
        // The go-live event is only logged for tutors; the deeplink below runs for any role.
        if (presenter.isTutor()) {
            val extraParams: java.util.HashMap<String, Any> = java.util.HashMap()
            extraParams["course_id"] = courseId
            overviewModel?.overViewCourseModel?.details?.name?.let { extraParams["course_name"] = it }

            Analytics.logEvent("course_go_live", extraParams, requireContext())

        }

        // Both AGORA screen types open through an intent that carries the course name as the batch
        // name; every other screen is opened directly with the course scope as its click source.
        upcomingLiveModel.liveCard?.cta?.deeplink?.let { deeplink ->
            if (deeplink.screen == "AGORA_LIVE" || deeplink.screen == "AGORA_NEW")
                // getDeeplinkIntent may return null, in which case putExtra is skipped and null
                // goes to startActivity.
                startActivity(
                    DeeplinkNavigator.getDeeplinkIntent(requireContext(), deeplink)
                        ?.putExtra("PARAM_BATCH_NAME", arguments?.getString(PARAM_COURSE_NAME))
                )
            else {
                deeplink.clickSource =
                    Constants.EntityScope.COURSE.value.toString()
                DeeplinkNavigator.openDeeplink(requireContext(), deeplink)
            }
        }
    }

    override fun onMaxCouponLoaded(model: CourseMaxDiscountCouponModel?) {
        val optimumCouponModel = model?.data?.optimumCouponModel
        if (optimumCouponModel != null) {
            try {
                // Nothing is reported until the overview model is loaded, or when the response has
                // no optimum coupon.
                overviewModel?.overViewCourseModel?.let {
                    val courseMaxCouponModel = CourseMaxCouponModel(
                        analytics.getUserId(),
                        presenter.getOrganizationDetails()?.orgName, courseId,
                        ((it.priceDetails?.totalPayableAmount ?: 0f).toFloat() / 100f).roundToInt().toString(),
                        "${it.metadata?.price?.roundToInt()}",
                        it.details?.name,
                        optimumCouponModel.hasCoupon,
                        if (optimumCouponModel.hasCoupon.isNotTrue()) 0 else optimumCouponModel.maxDiscount.toInt(),
                        if (optimumCouponModel.hasCoupon.isNotTrue()) "" else optimumCouponModel.coupon?.code
                    )
                    analytics.setCourseMaxCoupon(JsonMapper().toJson(courseMaxCouponModel))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onContentClicked(contentBaseModel: ContentBaseModel, isDownload: Boolean) {
        onDownloadClick(contentBaseModel, isDownload)
    }

    /**
     * A new dialog and views are made on each call; the coupon fields then point at the newest
     * sheet.
     */
    private fun setupStudentCouponSheet() {
        bottomSheetDialog2 = BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.coupon_bottom_overview_student, null)
        bottomSheetDialog2?.setContentView(view)

        couponContainer = view.findViewById(R.id.ll_edit_coupon_code)
        couponLabelView = view.findViewById(R.id.tvStudentBSHeading)
        couponCodeInput = view.findViewById(R.id.couponCodeStudent)
        couponActionButton = view.findViewById(R.id.couponActionStudent)

        view.findViewById<ImageView>(R.id.ivBottomSheetClose).setOnClickListener(::onDismissValidityDialog)

        val recyclerBundles = view.findViewById<RecyclerView>(R.id.recyclerStudentBottomSheet)

        recyclerBundles?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The adapter starts empty and is filled later through bundleDelegate.
        bundleDelegate = AddressHelper(arrayListOf(), this)
        recyclerBundles?.adapter = bundleDelegate
    }

    override fun onUpcomingLiveLoaded(append: Boolean, upcomingLiveModelList: ArrayList<UpcomingLiveModel>) {
        // The sheet views are lateinit and only exist once the upcoming sheet is built; a result
        // that comes back earlier is dropped rather than throwing.
        if (::upcomingProgressBar.isInitialized && ::upcomingBottomSheetLiveAdapter.isInitialized) {
            upcomingProgressBar.visibility = View.GONE
            // append chooses between adding to the current list and replacing it.
            upcomingBottomSheetLiveAdapter.updateList(append, upcomingLiveModelList)
            // Exactly one of the empty view and the list is visible for any result.
            upcomingNoLiveClassFound.visibility = upcomingLiveModelList.isEmpty().toVisibleOrGone()
            upcomingSheetRecyclerView.visibility = (!upcomingLiveModelList.isEmpty()).toVisibleOrGone()
        }
    }

    private fun setupAvailableCouponSheet() {
        // Each call replaces the earlier dialog in bottomSheet.
        bottomSheet = BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.coupon_bottom_overview, null)
        bottomSheet?.setContentView(view)
        val recyclerCoupons = view.findViewById<RecyclerView>(R.id.recycler_availableCoupons)
        // A null recycler is allowed here and in the adapter assignment below.
        if (recyclerCoupons != null) {
            recyclerCoupons.layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        /***********************************************Dummy data*************************************************/
        val filterList1: ArrayList<FilterListAdapter> = ArrayList()
        filterList1.add(
            FilterListAdapter("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE")
        )
        filterList1.add(
            FilterListAdapter("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE")
        )
        filterList1.add(
            FilterListAdapter("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE")
        )
        filterList1.add(
            FilterListAdapter("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE")
        )
        /***********************************************Dummy data*************************************************/
        val adapter = AvailableCouponsAdapter(filterList1)
        recyclerCoupons?.adapter = adapter

        // The done button is looked up by an id from another library's R class; if the layout
        // lacks that id, findViewById returns null and the call below throws.
        val buttonDone = view.findViewById<Button>(com.facebook.R.id.button)
        buttonDone.setOnClickListener(::onDismissInfoDialog)
    }

}
