package app.course.overview

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import upcoming.live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import fc.CouponAdapter
import fc.CouponModel
import i8.BaseFragment
import s7.CouponSheetBinding
import yb.ContentPresenter

class CourseOverviewFragment : BaseFragment(), ContentListener, ContentPresenter.ContentPresenterCallback,
    LiveClassAdapter.LiveClassListener, AddressHelper.AddressListener, CoownerView.InstallmentListener,
    UpcomingLiveAdapter.UpcomingLiveListener, UpcomingLiveAdapter2.SheetLiveListener, MultipleValidityAdapter.OfflineListener {

    private var presenter: ContentPresenter? = null
    private var pendingPdfContent: ContentBaseModel? = null
    private var pendingContent: ContentBaseModel? = null
    private var hasLiveClasses: Boolean? = null
    private var bottomSheetDialog3: BottomSheetDialog? = null
    private var couponLayout: LinearLayout? = null
    private var selectedState: GetOverviewModel.States? = null
    private var rootView: View? = null
    private lateinit var binding: CouponSheetBinding


    /**
     * Empty map of string pairs owned by this fragment.
     */
    private val extraParams = hashMapOf<String, String>()

    /**
     * Minus one marks that no course id has been set.
     */
    private var courseId: Int = -1

    private var bottomSheetBehavior: BottomSheetBehavior<View?>? = null


    private fun setUpCouponSheet() {
        bottomSheetDialog3 = BottomSheetDialog(requireContext())
        val layoutInflater: LayoutInflater = layoutInflater
        rootView = layoutInflater.inflate(R.layout.reseller_coupons, null)
        bottomSheetDialog3?.setContentView(rootView!!)

        // After setContentView the inflated view sits inside the dialog's own container, so its
        // parent is the view whose background is cleared and that the sheet behaviour is attached
        // to.
        val coordinatorLayout: View = rootView?.parent as View
        coordinatorLayout.setBackgroundColor(Color.TRANSPARENT)

        val coupon_recycler = coordinatorLayout.findViewById<RecyclerView>(R.id.recycler_reseller_availableCoupons)
        coupon_recycler?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // The list is built fresh on each setup, so it holds seven entries, duplicates included,
        // each time the sheet is created.
        val list = ArrayList<CouponModel>()
        list.add(CouponModel("20% off upto  ₹ 2,000", "NEW20"))
        list.add(CouponModel("30% off upto  ₹ 1,000", "PHY30"))
        list.add(CouponModel("Flat  ₹ 200 off", "GRAB200"))
        list.add(CouponModel("20% off upto  ₹ 2,000", "NEW20"))
        list.add(CouponModel("20% off upto  ₹ 2,000", "NEW20"))
        list.add(CouponModel("20% off upto  ₹ 2,000", "NEW20"))
        list.add(CouponModel("20% off upto  ₹ 2,000", "NEW20"))

        val couponAdapter = CouponAdapter(list)
        coupon_recycler?.adapter = couponAdapter

        // The behaviour is taken from that parent, so lookups below also go through the parent
        // rather than the inflated root.
        bottomSheetBehavior = BottomSheetBehavior.from(coordinatorLayout)
        bottomSheetBehavior?.q0(BottomSheetBehavior.STATE_HIDDEN)

        val view_cross: ImageView = coordinatorLayout.findViewById(com.facebook.R.id.button)
        view_cross.setOnClickListener {
            dismissDialog(this, it)
        }
    }


    companion object {
        /**
         * Only the course id and name are written into the arguments; hasLive is not stored.
         */
        fun newInstance(courseId: Int, hasLive: Boolean, courseName: String?): CourseOverviewFragment {
            val args = Bundle()
            args.putInt("PARAM_COURSE_ID", courseId)
            args.putString("PARAM_COURSE_NAME", courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The item and flag are stored before the permission check so the request-code 73 branch of
     * onPermissionResult can resume the same download once storage access is granted.
     */
    override fun onDownloadRequested(contentBaseModel: ContentBaseModel, fromStorage: Boolean) {
        pendingContent = contentBaseModel
        hasLiveClasses = fromStorage

        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startContent(contentBaseModel, fromStorage)
        } else {
            askPermissions(73, *getOverviewPresenter().buildPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    /**
     * Each request code maps to one deferred action: 1 re-clicks the chat button, 72 opens the
     * saved PDF, 73 starts the saved content; a denial shows a code-specific toast.
     */
    override fun onPermissionResult(requestCode: Int, granted: Boolean) {
        if (requestCode == 1) {
            if (!granted)
                showToast(getString(R.string.camera_storage_permission_required_for_chat_funtionality))
            else
                binding.chatButton.performClick()
        }

        if (requestCode == 69 && !granted) {
            if (!granted) {
                showToast(getString(R.string.storage_permission_required_for_download))
            } else {
                binding.downloadButton.performClick()
            }
        }
        // The PDF branch needs pendingPdfContent to be set beforehand, otherwise a grant has no
        // effect.
        if (requestCode == 72) {
            if (!granted) {
                showToast(getString(R.string.storage_permission_required_pdf_msg))
            } else {
                pendingPdfContent?.let {
                    presenter?.openPdf(requireContext(), it, this)
                }

            }
        }
        if (requestCode == 73) {
            if (!granted) {
                showToast(getString(R.string.storage_permission_required_test_msg))
            } else {
                // Both saved values must be present; if either is null the grant does nothing and
                // no content starts.
                pendingContent?.let {
                    hasLiveClasses?.let { it1 ->
                        startContent(it, it1)
                    }

                }

            }
        }
    }

    override fun onContentSelected(contentBaseModel: ContentBaseModel) {

    }

    override fun onContentViewed(contentBaseModel: ContentBaseModel) {

    }

    override fun onContentShared(contentBaseModel: ContentBaseModel) {

    }
}
