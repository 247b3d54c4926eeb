package app.course.overview

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.batch.overview.BatchDetailsModel
import co.classplus.app.data.model.chatV2.events.DownloadSocketEvent
import co.classplus.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.jarvis.seth.R
import upcominglive.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import base.BaseFragment
import content.ContentPresenter
import app.course.overview.FragmentCourseOverviewBinding
import extensions.isYes
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import javax.inject.Inject
import utils.AppConstants
import app.enums.DateUtils2
import app.enums.ImageLoader
import app.enums.Logger

class CourseOverviewFragment :
    BaseFragment(),
    CourseOverviewView,
    ContentPresenter.ContentPresenterCallback,
    LiveClassAdapter.LiveClassListener,
    AddressAdapter.AddressListener,
    CoownerView.InstallmentListener,
    UpcomingLiveAdapter.UpcomingLiveListener,
    UpcomingLiveAdapter2.SheetLiveListener,
    MultipleValidityAdapter.OfflineListener {

    lateinit var binding: FragmentCourseOverviewBinding
    private var contentModel: ContentBaseModel? = null
    private var courseId = -1
    private var courseName: String? = null
    lateinit var multipleValidityListAdapter: MultipleValidityAdapter
    private var listener: CourseOverviewListener? = null
    private val extraParams = HashMap<String, String>()
    private var isFirstLoad = true

    @Inject
    lateinit var presenter: CourseOverviewPresenter<CourseOverviewView>
    private var bottomSheet: com.google.android.material.bottomsheet.a_2? = null
    private var bottomSheet2: com.google.android.material.bottomsheet.a_2? = null
    lateinit var rootView: View
    private var bottomSheetAdapter: CoownerView? = null
    private var adapter: ContentPresenter? = null

    private var couponsListener: UpcomingLiveAdapter? = null
    private var offlineManager: OfflineManager? = null
    private var eventSubject: ww.a_2<String>? = null
    private var disposables: bw.a_2? = null

    override fun setUp(view: View) {
        // A missing PARAM_COURSE_ID gives 0, not the -1 default; requireArguments throws if no
        // arguments were set.
        courseId = requireArguments().getInt("PARAM_COURSE_ID")

        setUpCouponSheet()
        eventSubject = ww.a_2.d()
        val compositeDisposable = bw.a_2()
        disposables = compositeDisposable
        // Socket events arrive on a background scheduler and are handled on the observer
        // scheduler, where views and adapters are touched.
        compositeDisposable.b((getBaseApplication() as ClassplusApplication).getSocketEvents().toObservable().subscribeOn(vw.a_2.b())
            .observeOn(aw.a_2.a()).subscribe({ event ->
                if (event is DownloadSocketEvent) {
                    // Download start events refresh the list only when they carry an id.
                    if (event.id != null)
                        adapter?.notifyDataSetChanged()
                } else if (event is DownloadUpdateSocketEvent) {
                    // A deleted download reloads the course data; a failure there is logged so the
                    // subscription keeps running.
                    if (event.isDeleted) {
                        try {
                            loadCourseData()
                        } catch (e: Exception) {
                            Logger.w(e)
                        }
                    } else
                        adapter?.notifyDataSetChanged()
                }
            }) {
                it.printStackTrace()
            })

        // Added to the same composite as the socket stream, so both subscriptions share one
        // disposal.
        disposables?.b((getBaseApplication() as ClassplusApplication).getRxBus().toObservable().subscribeOn(vw.a_2.b())
            .observeOn(aw.a_2.a()).subscribe({ onRecordingEventReceived(it) }) {
                it.printStackTrace()
            })
        // The host listener is told before the lists and adapters below exist.
        listener?.onViewSetUp()
        setupCourseList()
        binding.tabStrip.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        binding.tvView.setOnClickListener { onViewFacultiesClick(it) }
        bottomSheetAdapter = CoownerView(this)
        binding.tabStrip?.adapter = bottomSheetAdapter
        multipleValidityListAdapter =
            MultipleValidityAdapter(requireContext(), ArrayList(), HashMap(), this)
        binding.multipleValidityList.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        binding.multipleValidityList.adapter = multipleValidityListAdapter
        // Ties the coupon tabs to the pager; the pager adapter is set after this, with autoRefresh
        // on so tabs follow adapter changes.
        binding.rvCoupons.tabLayout?.setupWithViewPager(binding.rvCoupons.viewPager, true)

        couponsListener = UpcomingLiveAdapter(
            requireContext(),
            this,
            presenter.getDataManager().getDeviceWidth(),
            presenter.getDataManager().getShowCountDownTimer().isYes(),
            lifecycleScope
        )
        binding.rvCoupons.viewPager?.adapter = couponsListener
        binding.rvCoupons.ctaHeader.setOnClickListener { onViewAllDetailsClick(it) }
        binding.refresh.setOnRefreshListener { onRefreshed() }
        binding.addressLayout.layoutAddressDetail.setOnClickListener { onAddressClick(it) }
        binding.cardShippedFees.setOnClickListener { onPhysicalDeliveryClick(it) }
    }

    /**
     * A null start gives " - end"; a null end gives just the start; both null give "".
     */
    fun formatDateRange(startEpoch: Long?, endEpoch: Long?, pattern: String?): String {
        var result = ""
        startEpoch?.let {
            result += DateUtils2.formatEpoch(it, pattern)
        }

        endEpoch?.let {
            result += " - " + DateUtils2.formatEpoch(it, pattern)
        }
        return result
    }


    /**
     * Like formatDateRange but each side is date plus time through the comma-separated resource
     * string.
     */
    fun formatDateTimeRange(startEpoch: Long?, endEpoch: Long?): String {
        var result = ""
        startEpoch?.let {
            result += String.format(
                getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(it, DateUtils2.DATE_FORMAT),
                DateUtils2.formatEpoch(it, DateUtils2.TIME_FORMAT)
            )
        }

        endEpoch?.let {
            result += " - " + String.format(
                getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(it, DateUtils2.DATE_FORMAT),
                DateUtils2.formatEpoch(it, DateUtils2.TIME_FORMAT)
            )
        }
        return result
    }

    /**
     * Concatenates the parts with no spaces; any null part is skipped, so all null gives "".
     */
    fun buildSubtitle(baseText: String?, timestamp: Long?, suffix: String?): String {
        var result: String = ""
        baseText?.let {
            result += it
        }

        timestamp?.let {
            result += String.format(
                getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(it, DateUtils2.DATE_FORMAT),
                DateUtils2.formatEpoch(it, DateUtils2.TIME_FORMAT)
            )
        }
        suffix?.let {
            result += it
        }
        return result
    }


    fun bindLiveSection(liveSection: BatchDetailsModel.LiveCard?) {
        // A null section hides the whole live block and leaves its views and listeners as they
        // were.
        if (liveSection == null) {
            binding.liveSection.layoutLive.visibility = View.GONE
            return
        }

        binding.liveSection.layoutLive.visibility = View.VISIBLE

        val thumbnail: ImageView =
            binding.liveSection.layoutLive.findViewById(R.id.iv_thumbnail_live)
        val title: TextView = binding.liveSection.layoutLive.findViewById(R.id.tv_text_live)
        val cta1: TextView = binding.liveSection.layoutLive.findViewById(R.id.tv_go_live)
        val cta2: TextView = binding.liveSection.layoutLive.findViewById(R.id.tv_schedule_live)

        title.text = liveSection.text

        if (!TextUtils.isEmpty(liveSection.imageUrl)) {
            thumbnail.visibility = View.VISIBLE
            ImageLoader.loadImage(
                thumbnail,
                liveSection.imageUrl,
                l3.b_2.e(requireContext(), R.drawable.ic_go_live)
            )
        } else {
            thumbnail.visibility = View.GONE
        }

        // A cta whose text is empty keeps its current visibility and text but still gets a click
        // listener.
        liveSection.cta1?.let {
            if (!TextUtils.isEmpty(it.text)) {
                cta1.visibility = View.VISIBLE
                cta1.text = it.text
            }

            cta1.setOnClickListener { view ->
                onCta1Click(liveSection)
            }

        } ?: run { cta1.visibility = View.GONE }

        // Same as cta1: an empty text leaves the view as it was but makes it clickable.
        liveSection.cta2?.let {
            if (!TextUtils.isEmpty(it.text)) {
                cta2.visibility = View.VISIBLE
                cta2.text = it.text
            }

            cta2.setOnClickListener { view ->
                onCta2Click(liveSection)
            }

        } ?: run { cta2.visibility = View.GONE }
    }

    fun bindCardSection(cardSection: BatchDetailsModel.LiveCard?) {
        // A null card hides the block; nothing else on it is reset.
        if (cardSection == null) {
            binding.cardSection.layoutCard.visibility = View.GONE
            return
        }
        val root = binding.cardSection.layoutCard
        root.visibility = View.VISIBLE

        val thumbnail: ImageView = root.findViewById(R.id.iv_thumbnail)
        val title: TextView = root.findViewById(R.id.tv_live_text)
        val cta: TextView = root.findViewById(R.id.tv_go_live)
        val emb1: TextView = root.findViewById(R.id.tv_bottom_text)
        val emb1Icon: ImageView = root.findViewById(R.id.iv_bottom_text)
        val emblem1: TextView = root.findViewById(R.id.tv_center)
        val emblem2: TextView = root.findViewById(R.id.tv_label)
        val emblem2Layout : LinearLayout= root.findViewById(R.id.llLabel)
        val menuLayout: LinearLayout = root.findViewById(R.id.ll_right_action)
        val menuIcon: ImageView = root.findViewById(R.id.iv_dots)


        if (!TextUtils.isEmpty(cardSection.imageUrl)) {
            thumbnail.visibility = View.VISIBLE
            ImageLoader.loadImage(thumbnail, cardSection.imageUrl, l3.b_2.e(requireContext(), R.drawable.ic_go_live))
        } else {
            thumbnail.visibility = View.GONE
        }

        // Any of text1, scheduledTime or text2 set takes this branch even if text1 is null, so the
        // title can be empty when scheduled time is off.
        if (cardSection.text1 != null || cardSection.scheduledTime != null || cardSection.text2 != null) {
            title.visibility = View.VISIBLE
            // With scheduled time on, the title is text1 + date/time + text2 with no separators;
            // text2 is also shown in emblem1 below.
            if (presenter.shouldShowScheduledTime())
                title.text = buildSubtitle(cardSection.text1, cardSection.scheduledTime, cardSection.text2)
            else
                title.text = cardSection.text1 ?: ""
        } else {
            if (!TextUtils.isEmpty(cardSection.text)) {
                title.visibility = View.VISIBLE
                title.text = cardSection.text

            }else
                title.visibility = View.GONE
        }

        if (cardSection.canEdit == AppConstants.YesNo.YES.value) {
            menuIcon.visibility = View.VISIBLE
        } else {
            menuIcon.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(cardSection.text2)) {
            emblem1.visibility = View.VISIBLE
            emblem1.text = cardSection.text2
        } else {
            emblem1.visibility = View.GONE
        }


        cardSection.cta?.let {
            if (!TextUtils.isEmpty(it.text)) {
                cta.visibility = View.VISIBLE
                cta.text = it.text
                // Only "AGORA_SCHEDULED" deeplinks get a timed refresh of the join button and
                // title.
                if (it.deeplink != null && it.deeplink?.screen == "AGORA_SCHEDULED") {
                    if (TextUtils.isEmpty(it.deeplink?.paramOne)) {
                        it.deeplink?.paramOne = "0"
                    }
                    try {
                        // paramOne holds the scheduled start time; refresh the button once it is reached
                        val currentTime = Calendar.getInstance().timeInMillis
                        var duration = it.deeplink!!.paramOne!!.toLong() - currentTime
                        if(duration < 0){
                            duration = 1L
                        }
                        Handler().postDelayed({ updateJoinButton(cta, title) }, duration)
                    } catch (e: Exception) {
                        Logger.w(e)
                    }
                }
            }
            cta.setOnClickListener { onLiveCardClick(cardSection) }
        } ?: run {
            cta.visibility = View.GONE
        }
        root.setOnClickListener { onLiveCardAction(cardSection) }
        cardSection.emblem?.let { emblem ->
            emb1.visibility = View.VISIBLE
            // Start and end both set: times only, e.g. "10:00 - 11:00". Only one set: that side
            // also gets its date. Neither set: the emblem text, or nothing.
            when {
                emblem.startDateEpoch != null && emblem.endDateEpoch != null -> {
                    emb1.text = formatDateRange(
                        startEpoch = emblem.startDateEpoch,
                        endEpoch = emblem.endDateEpoch,
                        DateUtils2.TIME_FORMAT
                    )
                }

                // Reached only when exactly one epoch is present, so the result has no " - "
                // unless the end alone is set; then it starts with " - ".
                emblem.startDateEpoch != null || emblem.endDateEpoch != null -> {
                    emb1.text = formatDateTimeRange(startEpoch = emblem.startDateEpoch, endEpoch = emblem.endDateEpoch)
                }

                else -> {
                    if (!TextUtils.isEmpty(emblem.text)) {
                        emb1.text = emblem.text
                    }else
                        emb1.visibility = View.GONE
                }
            }


            if (!TextUtils.isEmpty(emblem.iconUrl)) {
                emb1Icon.visibility = View.VISIBLE
                ImageLoader.loadImageWithResource(emb1Icon, emblem.iconUrl, R.drawable.ic_clock_time_colorsecondarytext)
            } else {
                emb1Icon.visibility = View.GONE
            }
        } ?: run {
            emb1.visibility = View.GONE
            emb1Icon.visibility = View.GONE
        }

        if(cardSection.emblem2 != null && !TextUtils.isEmpty(cardSection.emblem2.text)) {
            emblem2Layout.visibility = View.VISIBLE
            emblem2.text = cardSection.emblem2.text
            ImageLoader.setTextColor(emblem2, cardSection.emblem2.color, "#FFFFFF")
            // A null or malformed bgColor makes Color.parseColor throw; it is logged and the badge
            // keeps its drawable's current colour.
            try {
                val bgColor = cardSection.emblem2.bgColor
                ImageLoader.setDrawableColor(emblem2Layout.background, Color.parseColor(bgColor))
            } catch (e: Exception) {
                Logger.w(e)
            }
        }else
            emblem2Layout.visibility = View.GONE

        // The menu area shows when the card is editable or has an emblem2, even if emblem2 text is
        // empty and the badge is hidden.
        if(cardSection.canEdit ==  AppConstants.YesNo.YES.value || cardSection.emblem2 != null){
            menuLayout.visibility = View.VISIBLE
        } else {
            menuLayout.visibility = View.GONE
        }

        // canEdit, canDelete or canStartnew equal to YES shows the icon, replacing the
        // canEdit-only choice made earlier.
        if(cardSection.canEdit ==  AppConstants.YesNo.YES.value || cardSection.canDelete ==  AppConstants.YesNo.YES.value || cardSection.canStartnew ==  AppConstants.YesNo.YES.value){
            menuIcon.visibility = View.VISIBLE
        } else {
            menuIcon.visibility = View.GONE
        }

        // Runs last, so the menu icon ends hidden whatever canEdit, canDelete or canStartnew set
        // above.
        menuIcon.visibility = View.GONE
    }

    companion object {
        /**
         * shouldOpen is not stored in the arguments; only the id and name are.
         */
        fun newInstance(id: Int, shouldOpen: Boolean, courseName: String?): CourseOverviewFragment {
            val fragment = CourseOverviewFragment()
            val args = Bundle()
            args.putInt("PARAM_COURSE_ID", id)
            args.putString("PARAM_COURSE_NAME", courseName)
            fragment.arguments = args
            return fragment
        }
    }
}
