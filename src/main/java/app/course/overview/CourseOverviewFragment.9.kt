package app.course.overview

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.CouponPriceDetail
import co.classplus.app.data.model.videostore.overview.CourseCouponsModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.classplus.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.classplus.app.ui.common.videostore.batchdetail.ContentActivity
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import base.BaseFragment
import app.enums.Constants
import app.enums.CurrencyFormatter
import app.enums.ImageLoader
import databinding.CouponSheetBinding
import java.util.ArrayList
import java.util.HashMap
import extensions.toVisibleOrGone
import extensions.isNotEmpty
import content.ContentPresenter

class CourseOverviewFragment : BaseFragment(), CourseOverviewView, ContentPresenter.ContentPresenterCallback,
    CouponAdapter.LiveClassListener,
    AddressHelper.AddressListener, CoownerView.InstallmentListener,
    UpcomingLiveAdapter.UpcomingLiveListener,
    UpcomingLiveAdapter2.SheetLiveListener,
    MultipleValidityAdapter.OfflineListener {

    companion object {
        fun newInstance(
            param1: Int, showTestmonials: Boolean, courseName: String?
        ): CourseOverviewFragment {
            // The course id and name are stored under fixed argument keys, which the fragment
            // reads back after being recreated.
            val args = Bundle()
            args.putInt("PARAM_COURSE_ID", param1)
            args.putString("PARAM_COURSE_NAME", courseName)

            val fragment = CourseOverviewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val extraParams: HashMap<String, String> = HashMap()
    private var couponLabelView: TextView? = null
    private var couponAdapter: CouponAdapter? = null
    private var selectedState: GetOverviewModel.States? = null
    private var couponCodeInput: EditText? = null
    private var couponActionButton: TextView? = null
    private var bundleDelegate: AddressHelper? = null
    private lateinit var binding: CouponSheetBinding
    private var courseId = -1
    private var priceDetailAdapter: CouponAdapter2? = null
    private var bottomSheetDialog2: BottomSheetDialog? = null
    private var listener: CourseOverviewListener? = null
    private var selectedId: Int? = null
    private var offlineManager : OfflineManager? = null
    private var selectedContentModel: ContentBaseModel? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetAdapter: CoownerView? = null
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var bottomSheet2: BottomSheetDialog? = null
    private var courseAdapter: CourseAdapter? = null
    private var overviewModel: GetOverviewModel.OverViewModel? = null
    private var couponContainer: LinearLayout? = null
    private var isFirstLoad: Boolean = true
    private var contentPresenter: ContentPresenter? = null

    override fun showCouponDetails(
        isFullView: Boolean,
        couponsModel: CourseCouponsModel?,
        showPrice: Boolean
    ) {
        // Loading is cleared first, so it also stops when couponsModel is null and nothing else
        // changes.
        getPresenter().setLoading(false)
        // Guest users get the inline coupon and price layout. Preview mode drives the separate
        // coupon container and sheet. Any other user gets no update here.
        couponsModel?.let { model ->
            if (getPresenter().isGuestUser()) {
                if (isFullView) {
                    binding.apply {
                        model.data?.label?.let {
                            if (it.text == null) {
                                layoutCouponLabel.visibility = View.GONE
                            } else {
                                ImageLoader.loadImage(ivCouponLabel, it.image, R.drawable.ic_promo_code_tag)
                                tvCouponLabel.text = it.text
                                tvCouponLink.text = it.linkText
                                ImageLoader.setTextColorOrDefault(tvCouponLink, it.linkTextColor, "#da4d26")
                            }
                        }

                        model.data?.couponsList?.let {
                            if (it.size == 1) {
                                // A single entry without a coupon hides the coupon section
                                if (it[0].coupon != null && couponAdapter != null) {
                                    couponAdapter?.updateList(it)
                                } else {
                                    layoutCoupons.visibility = View.GONE
                                }
                            } else {
                                couponAdapter?.updateList(it)
                            }
                            // The first entry is read after the adapter update, whatever the list
                            // size, so its price details drive the price section.
                            val coupons = it[0]

                            val priceDetails = coupons.priceDetails
                            if (priceDetails != null) {
                                // When showPrice is true, the price breakdown is hidden even
                                // though details exist.
                                if (showPrice) {
                                    layoutPriceDetails.visibility = View.GONE
                                } else {
                                    layoutPriceDetails.visibility = View.VISIBLE
                                    layoutNoPriceDetails.visibility = View.GONE
                                    val modifiedList = ArrayList<CouponPriceDetail>()
                                    // Every entry except the last goes to the adapter; the last
                                    // one is the total. For example, a list of three shows two
                                    // rows plus the third as the total label and value.
                                    for (index in 0 until priceDetails.size - 1) {
                                        modifiedList.add(priceDetails[index])
                                    }
                                    val finalPriceDetail = priceDetails[priceDetails.size - 1]
                                    tvTotalPriceLabel.text = finalPriceDetail.label
                                    tvTotalPriceValue.text = finalPriceDetail.value
                                    priceDetailAdapter?.setList(modifiedList)
                                }
                            }

                        }
                    }
                } else {
                    // Outside full view the list is replaced through setList instead of
                    // updateList.
                    couponAdapter?.setList(model.data?.couponsList)
                }
            } else if (getPresenter().isPreviewMode()) {
                if (isFullView) {
                    couponContainer?.let {
                        val inVisibleCouponCount = model.data?.inVisibleCouponCount
                        // The container is hidden only when the server reports exactly zero
                        // invisible coupons. A null count keeps it visible.
                        it.visibility = toVisibleOrGone(
                            !(inVisibleCouponCount != null && inVisibleCouponCount.toInt() == 0)
                        )
                    }
                    couponLabelView?.text = model.data?.label?.text
                    couponCodeInput?.setText(model.data?.label?.code)
                    // This places the cursor after the prefilled code. With no code the position
                    // falls back to 0.
                    couponCodeInput?.setSelection(model.data?.label?.code?.length?:0)
                    couponActionButton?.let { button2 ->
                        button2.text = model.data?.label?.linkText
                        ImageLoader.setTextColorOrDefault(
                            button2,
                            model.data?.label?.linkTextColor,
                            "#989898"
                        )
                        button2.setOnClickListener {
                            onApplyCouponClick(
                                button2,
                                this,
                                model,
                                it
                            )
                        }
                        // Kotlin's toString on a null code gives the text "null", so the watcher
                        // compares typed input against that string when no code is set.
                        val existingCode = model.data?.label?.code.toString()
                        couponActionButton?.let {
                            // A new watcher is added every time this runs in full view. Earlier
                            // watchers on the same input stay attached.
                            couponCodeInput?.addTextChangedListener(
                                CouponTextWatcher(
                                    existingCode,
                                    it,
                                    model,
                                    this
                                )
                            )
                        }

                    }
                    // The coupon list in bundleDelegate is refreshed only while the second coupon
                    // sheet exists. Otherwise the new list is not pushed anywhere.
                    if (bottomSheetDialog2 != null) {
                        bundleDelegate?.updateList(model.data?.couponsList)
                    }
                } else {
                    if (bottomSheetDialog2 != null) {
                        bundleDelegate?.setList(model.data?.couponsList)
                    }
                }
            }
        }
    }

    fun showGuestPriceDetails() {
        overviewModel?.overViewCourseModel?.priceDetailsForGuest?.let {
            val priceDetailsForGuest = it
            // Only the first entry of the guest coupon list supplies price details.
            val coupons = priceDetailsForGuest.couponsList?.get(0)

            coupons?.priceDetails?.let {priceDetails ->
                binding.layoutPriceDetails.visibility = View.VISIBLE

                // The last entry of the first coupon's price details is the total, the same rule
                // as in the full coupon view.
                val finalPriceDetail = priceDetails[priceDetails.size - 1]
                binding.tvTotalPriceLabel.text = finalPriceDetail.label
                binding.tvTotalPriceValue.text = finalPriceDetail.value

                // The total is read before it is removed, and the removal changes the list held in
                // overviewModel itself. A second call would therefore treat the next entry as the
                // total.
                priceDetails.removeAt(priceDetails.size - 1)

                priceDetailAdapter?.setList(priceDetails)
            }
            priceDetailsForGuest.label?.let {label->
                label.submitButton?.let {
                    binding.btnSubmit.text = it.text
                    binding.layoutSubmit.visibility = View.VISIBLE
                    binding.layoutPurchase.visibility = View.GONE
                }

            }
        }
    }

    override fun openContentDetail(contentBaseModel: ContentBaseModel) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("PARAM_IS_DETAIL_VIEW", true)
        intent.putExtra("PARAM_AMOUNT", listener?.getAmount())
        intent.putExtra("PARAM_TITLE", contentBaseModel.name)
        intent.putExtra("PARAM_CONTENT_MODEL", contentBaseModel)
        intent.putExtra("PARAM_COURSE_ID",courseId)
        // The result of the content screen comes back under request code 6008.
        startActivityForResult(intent, 6008)
    }

    fun showPurchasingState(state: GetOverviewModel.States) {
        // The state is stored even when its name is empty. Only the label update is skipped then.
        selectedState = state
        if (state.name.isNotEmpty()) {
            binding.tvPurchasingIn.text =
                String.format(getString(R.string.purchasing_in), state.name)
        }
    }

    override fun onCouponRemoved(coupon: String, text: String?) {
        // The sheet is dismissed and the toast shown only when text is non-null. The overview is
        // refreshed in every case.
        if (text != null) {
            bottomSheetDialog2?.dismiss()
            t(getString(R.string.coupon_removed))
        }
        getPresenter().refreshOverview(courseId)
    }

    fun showTrialPurchaseSheet(endSessionCard: GetOverviewModel.EndSessionCard,showAmount:Int){
        // The sheet needs an attached activity. When the fragment is detached, nothing is shown.
        val activity: FragmentActivity = activity ?: return
        // Any sheet already open is cancelled before the reference is replaced, so two trial
        // sheets never stay on screen.
        bottomSheetDialog?.cancel()
        bottomSheetDialog = BottomSheetDialog(activity)
        val view1 = layoutInflater.inflate(R.layout.layout_bottom_sheet_trial_purchase_course, null)

        val ivCancel = view1.findViewById<ImageView>(R.id.iv_close_trial_sheet)
        val ivCourse = view1.findViewById<ImageView>(R.id.iv_course_icon)
        val title = view1.findViewById<TextView>(R.id.tv_trial_title)
        val tvCourseTitle = view1.findViewById<TextView>(R.id.tv_course_title)
        val tvDiscPrice = view1.findViewById<TextView>(R.id.tv_disc_price)
        val tvPrice = view1.findViewById<TextView>(R.id.tv_price)
        val tvDiscount = view1.findViewById<TextView>(R.id.tv_discount)
        val tvChargesText = view1.findViewById<TextView>(R.id.tv_handling_charges_text)
        val cvCoupon = view1.findViewById<CardView>(R.id.card_coupon)
        val ivBuyNow = view1.findViewById<ImageView>(R.id.iv_buy_now)
        val tvBuyNow = view1.findViewById<TextView>(R.id.tv_code_new)
        val tvBuySubtext = view1.findViewById<TextView>(R.id.tv_coupon_info)
        val tvDiscText = view1.findViewById<TextView>(R.id.tv_coupon_discount_price)
        val tvBuyMinimumText = view1.findViewById<TextView>(R.id.tv_buy_course_text)
        val btnBuyNow = view1.findViewById<Button>(R.id.btn_buy_now)

        title.text = endSessionCard.title
        ImageLoader.loadImage(ivCourse, endSessionCard.courseImageUrl, R.drawable.course_placeholder)
        tvCourseTitle.text = endSessionCard.courseName

        // A missing price or discount counts as 0. A missing discount hides the discounted price
        // and the percent-off label.
        val priceStr = endSessionCard.price?.toFloat() ?: 0f
        val discountStr = endSessionCard.discount?.toFloat() ?: 0f
        tvChargesText.visibility = toVisibleOrGone(isNotEmpty(endSessionCard.handlingChargesText))
        tvChargesText.text = endSessionCard.handlingChargesText ?: ""
        tvPrice.text = "${CurrencyFormatter.ShareHelperFactory.create().formatPrice(priceStr.toString(),0)}"
        tvDiscPrice.visibility = toVisibleOrGone(discountStr!=0f)
        tvDiscount.visibility = toVisibleOrGone(discountStr!=0f)
        // Strike through the original price only when a discount applies
        tvPrice.paintFlags = tvPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // The strike-through set just above is cleared again when there is no discount, so the
        // plain price does not look cancelled.
        if (discountStr == 0f) {
            tvPrice.paintFlags = tvPrice.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        // The price shown after the discount is price minus discount. For example, 500 − 100
        // formats 400.0.
        tvDiscPrice.text =
            "${CurrencyFormatter.ShareHelperFactory.create().formatPrice((priceStr - discountStr).toString())}"
        // The percentage is discount over price, with one decimal. For example, a price of 500
        // with a discount of 100 shows "20.0" followed by the percent-off text.
        tvDiscount.text =
            String.format("%.1f" + requireContext().getString(R.string.percent_off), (discountStr / priceStr) * 100)
        tvBuyMinimumText.text = endSessionCard.text
        btnBuyNow.text = endSessionCard.buttonText

        // The coupon card is shown only when a footer exists. Its views are filled only in that
        // case.
        cvCoupon.visibility = toVisibleOrGone(endSessionCard.bottomDrawerFooter != null)
        if (endSessionCard.bottomDrawerFooter != null) {
            endSessionCard.bottomDrawerFooter.apply {
                ImageLoader.loadImage(ivBuyNow, icon, R.drawable.ic_promo_code_tag)
                tvBuyNow.text = heading
                tvBuySubtext.text = subHeading
                    emblem?.let {
                        tvDiscText.text = it.text
                        ImageLoader.setTextColorOrDefault(tvDiscText,it.txtColor,"#FFFFFF")
                    }
            }
        }

        btnBuyNow.setOnClickListener {
            // showAmount is passed as pos to the address click handler.
            onAddressClick(this, view = it, pos = showAmount)
        }

        ivCancel.setOnClickListener {
            onDismissSheetClick(this,view = it)
        }

        bottomSheetDialog?.setContentView(view1)
        bottomSheetDialog?.let {
            it.show()
        }

    }

    override fun onEditLive(upcomingLiveModel: UpcomingLiveModel, position: Int) {
        // The live class screen is opened for the multiple-course scope, and the course id is
        // passed as the entity id. Its result returns under request code 104.
        startActivityForResult(
            AgoraLiveClassesActivity.createIntent(
                requireContext(),
                Constants.ScopeLevel.MULTIPLE_COURSE.value.toString(),
                upcomingLiveModel.id.toString(),
                upcomingLiveModel.liveCard?.isAgora,
                isFromCourse = false
            ).putExtra("PARAM_ENTITY_ID", courseId), 104
        )

    }

}
