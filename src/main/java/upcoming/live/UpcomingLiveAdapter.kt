/*
 * Binds a list of upcoming live-class models into ViewPager pages. Each page is inflated fresh in
 * instantiateItem and uses its own root view as its key. The user role, the isTrialEnabled flag
 * and canEdit decide which date/join block shows, which labels appear and what a tap does, and
 * taps are passed on to UpcomingLiveListener. Comparing the schedule time with the clock picks the
 * scheduled or live state. Coroutines in the supplied scope later switch a card to live and hide
 * its menu. updateList supplies the data, replacing or appending items and rebuilding every page.
 */
package upcoming.live

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.viewpager.widget.PagerAdapter
import app.enums.Constants.UserRole
import app.enums.DateUtils2
import app.enums.ImageLoader
import app.enums.Logger
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.jarvis.seth.R
import utils.dpToPx
import utils.isNotEmpty
import utils.isYes
import utils.toVisibleOrGone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Coroutines launched for each page run in lifecycleScope, so they end with that scope rather than
 * when destroyItem removes the page.
 */
class UpcomingLiveAdapter(
    private val context: Context,
    private var listener: UpcomingLiveListener,
    private var userRole: Int?,
    var canEdit: Boolean,
    private var lifecycleScope: CoroutineScope
) : PagerAdapter() {

    /**
     * Set only through updateList; together with a STUDENT role it selects the trial layout, which
     * is used when this flag is false.
     */
    private var isTrialEnabled: Boolean = false
    /**
     * Owned by the adapter and starts empty. getCount reads its size, and each page and click
     * handler indexes into it by position.
     */
    private var upcomingLiveModelList = ArrayList<UpcomingLiveModel>(0)

    interface UpcomingLiveListener {
        fun openDotMenu(model: UpcomingLiveModel, adapterPosition: Int)
        fun onGoLive(model: UpcomingLiveModel, adapterPosition: Int)
        fun onEditLive(model: UpcomingLiveModel, adapterPosition: Int)
    }

    /**
     * Returning POSITION_NONE makes the ViewPager drop and re-instantiate every page on
     * notifyDataSetChanged, so updateList rebinds all cards with the new list and flag.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.listitem_upcoming_live_classes_new, collection, false) as ViewGroup
        val tvTitle: TextView = layout.findViewById(R.id.tv_upcoming_live_title)
        val llBadgeCont: ConstraintLayout = layout.findViewById(R.id.ll_upcoming_overview)
        val tvScheduleLabel: TextView = layout.findViewById(R.id.tv_schedule_label)
        val llLiveNowLabel: LinearLayout = layout.findViewById(R.id.ll_live_now_label)
        val liveNowLabel: TextView = layout.findViewById(R.id.tv_live_now_label)
        val ivLiveNowPlay: ImageView = layout.findViewById(R.id.iv_live_now_play)
        val ivBackImage: ImageView = layout.findViewById(R.id.iv_back_image)
        val tvTrialLabel: TextView = layout.findViewById(R.id.tv_trial_label)
        val tvFacultyName: TextView = layout.findViewById(R.id.tv_faculty_name)
        val ivDot: ImageView = layout.findViewById(R.id.iv_dot)
        val tvInCourse: TextView = layout.findViewById(R.id.tv_in_course_label)
        val tvAssignee: TextView = layout.findViewById(R.id.tv_upcoming_assignee)
        val llImageContainer: LinearLayout = layout.findViewById(R.id.ll_date_join_trial)
        val llJoinUpcoming: LinearLayout = layout.findViewById(R.id.ll_date_join_upcoming)
        val ivMenuOption: ImageView = layout.findViewById(R.id.iv_upcoming_menu)
        // Bound once here, while the click lambdas below read the list again at click time through
        // position.
        val item = upcomingLiveModelList[position]

        val tvDate: TextView
        val tvDateJoinTrial: TextView
        // A STUDENT role with isTrialEnabled false uses the tv_trial_* date and join views inside
        // ll_date_join_trial, and loads the background image and color. Every other case uses the
        // tv_upcoming_* views in ll_date_join_upcoming.
        if ((userRole != null && userRole == UserRole.STUDENT.value) && !isTrialEnabled) {
            // show trial card
            tvDate = layout.findViewById(R.id.tv_trial_live_date)
            tvDateJoinTrial = layout.findViewById(R.id.tv_trial_go_live)
            ImageLoader.loadImage(ivBackImage, item.bgImageModel?.imgUrl, ContextCompat.getDrawable(context, R.drawable.splash_background))
            if (item.bgImageModel?.bgColor.isNotEmpty())
                ImageLoader.setBackgroundColor(llImageContainer, item.bgImageModel?.bgColor, ImageLoader.getColor(context, R.color.white))
        } else {
            // don't show trial card
            tvDate = layout.findViewById(R.id.tv_upcoming_live_date)
            tvDateJoinTrial = layout.findViewById(R.id.tv_upcoming_go_live)
        }

        // These three visibilities reuse the branch condition, so exactly one of the two date/join
        // containers is shown, and the background image goes with the trial container.
        llImageContainer.visibility = ((userRole != null && userRole == UserRole.STUDENT.value) && !isTrialEnabled).toVisibleOrGone()
        ivBackImage.visibility = ((userRole != null && userRole == UserRole.STUDENT.value) && !isTrialEnabled).toVisibleOrGone()
        llJoinUpcoming.visibility = (!((userRole != null && userRole == UserRole.STUDENT.value) && !isTrialEnabled)).toVisibleOrGone()

        ivMenuOption.setOnClickListener {
            listener.openDotMenu(upcomingLiveModelList[position], position)
        }
        tvDateJoinTrial.setOnClickListener {
            listener.onGoLive(upcomingLiveModelList[position], position)
        }
        // Acts only while the schedule label is visible, that is, while the class had not started
        // at bind time and the countdown has not fired. A TUTOR gets a toast for trial items. With
        // canEdit, the item's upcomingDotMenu must allow editing, and otherwise metadata.canEdit
        // decides. Other roles see the deeplink's paramThree as a toast when it is present.
        llBadgeCont.setOnClickListener {
            if (tvScheduleLabel.isVisible) {
                if (userRole != null && userRole == UserRole.TUTOR.value) {
                    if (upcomingLiveModelList[position].isTrial.isYes()) {
                        Toast.makeText(context, context.getString(R.string.trial_class_not_editable_msg), Toast.LENGTH_SHORT).show()
                    } else if (canEdit) {
                        if (item.upcomingDotMenu != null && item.upcomingDotMenu?.canEdit.isYes())
                            listener.onEditLive(upcomingLiveModelList[position], position)
                        else Toast.makeText(context, context.getString(R.string.live_class_no_edit_permission), Toast.LENGTH_SHORT).show()
                    } else {
                        if (upcomingLiveModelList[position].metadata?.canEdit.isYes())
                            listener.onEditLive(upcomingLiveModelList[position], position)
                    }
                } else {
                    upcomingLiveModelList[position].liveCard?.cta?.deeplink?.paramThree?.let {
                        Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        tvTitle.text = item.title
        tvInCourse.text = item.courseText
        tvFacultyName.text = item.liveCard?.text2
        // Faculty name is shown to students and the course label to tutors. The dot separator
        // appears only when both are visible.
        tvFacultyName.visibility = (userRole != null && userRole == UserRole.STUDENT.value).toVisibleOrGone()
        tvInCourse.visibility = (userRole != null && userRole == UserRole.TUTOR.value).toVisibleOrGone()
        ivDot.visibility = (tvFacultyName.isVisible && tvInCourse.isVisible).toVisibleOrGone()
        item.liveCard?.cta?.apply {
            tvDateJoinTrial.text = text
        }

        // Set before the edit-window coroutine is launched, so the coroutine's GONE wins over this
        // line once it fires, also when it runs at once.
        ivMenuOption.visibility = (item.upcomingDotMenu != null).toVisibleOrGone()
        val scheduleTime = item.scheduleTime
        if (scheduleTime != null) {
            // Used as epoch milliseconds, because it is subtracted from the current time in millis
            // below.
            val scheduleMillis = scheduleTime.toLong()
            tvDate.text = String.format(
                context.getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(scheduleMillis, DateUtils2.STANDARD_DATE_FORMAT),
                DateUtils2.formatEpoch(scheduleMillis, DateUtils2.FORMAT_TIME)
            )
            val calendar: Calendar = Calendar.getInstance()
            val currentTimeMillis = calendar.getTimeInMillis()
            // Positive means the class is still ahead. For example, a start at 10:20 read at 10:00
            // gives 1,200,000 ms.
            var diff = scheduleMillis - currentTimeMillis
            val maxEditTime = item.maxEditTime
            // A null maxEditTime gives 0, so the menu-hiding coroutine below fires with no wait.
            val editDiff = if (maxEditTime != null) maxEditTime - currentTimeMillis else 0L
            if (!((userRole != null && userRole == UserRole.STUDENT.value) && !isTrialEnabled)) {
                tvScheduleLabel.visibility = (diff > 0).toVisibleOrGone()
                tvTrialLabel.visibility = item.isTrial.isYes().toVisibleOrGone()
            }
            // At bind time the live label and join button show only once the start time has
            // passed.
            llLiveNowLabel.visibility = (diff <= 0).toVisibleOrGone()
            tvDateJoinTrial.visibility = (diff <= 0).toVisibleOrGone()
            // An editor who is not the assignee never gets the join button. When an editor does
            // see it, the assignee label takes the date's place.
            if (canEdit && tvDateJoinTrial.isVisible && !item.isAssignee.isYes()) {
                tvDateJoinTrial.visibility = View.GONE
            }
            if (tvDateJoinTrial.isVisible && canEdit) {
                tvAssignee.visibility = View.VISIBLE
                tvDate.visibility = View.GONE
            }
            // Guests get no timers, so their cards keep the state computed at bind.
            if (userRole == null || userRole != UserRole.GUEST.value) {
                try {
                    // Clamping to 1 ms means a class that has already started still runs the
                    // live-state coroutine almost at once, instead of a negative delay.
                    if (diff <= 0)
                        diff = 1
                    // only count down when the class starts within 30 minutes
                    if (diff < 30 * 60 * 1000L) {
                        lifecycleScope.launch {
                            // switch the card to its live state once the class starts
                            delay(diff)
                            tvScheduleLabel.visibility = View.GONE
                            llLiveNowLabel.visibility = View.VISIBLE
                            tvDateJoinTrial.visibility = View.VISIBLE
                            if (canEdit && !item.isAssignee.isYes()) {
                                tvDateJoinTrial.visibility = View.GONE
                            }
                            if (tvDateJoinTrial.isVisible && canEdit) {
                                tvAssignee.visibility = View.VISIBLE
                                tvDate.visibility = View.GONE
                            }
                        }
                    }
                    // Launched for every non-guest card whatever diff is. For example, a
                    // maxEditTime 5 minutes ahead waits 300,000 ms, then hides the menu if the
                    // join button is showing for an editor.
                    lifecycleScope.launch {
                        // hide the menu once editing is no longer allowed
                        delay(editDiff)
                        if (canEdit && tvDateJoinTrial.isVisible) {
                            ivMenuOption.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    Logger.logError(e)
                }
            }
        }
        // Each emblem styles its label only if that label is visible at this point, so hidden
        // labels keep their layout defaults.
        item.emblem?.apply {
            // Sets the emblem icon on the date text, sized 14 dp, with a clock drawable as
            // fallback.
            ImageLoader.setIconFromUrl(tvDate, iconUrl, ContextCompat.getDrawable(context, R.drawable.ic_clock), 14.dpToPx(context))
        }
        item.emblem1?.apply {
            if (llLiveNowLabel.isVisible) {
                liveNowLabel.text = text
                ImageLoader.setTextColor(liveNowLabel, color, ImageLoader.getColor(context, R.color.white))
                applyBgColor(bgColor, llLiveNowLabel)
            }
        }
        item.emblem2?.apply {
            if (tvScheduleLabel.isVisible) {
                tvScheduleLabel.text = text
                ImageLoader.setTextColor(tvScheduleLabel, color, ImageLoader.getColor(context, R.color.gray_deep_dark))
                applyBgColor(bgColor, tvScheduleLabel)
            }
        }
        item.emblem3?.apply {
            if (tvTrialLabel.isVisible) {
                tvTrialLabel.text = text
                ImageLoader.setTextColor(tvTrialLabel, color, ImageLoader.getColor(context, R.color.white))
                applyBgColor(bgColor, tvTrialLabel)
            }

        }
        // For editors this forces the assignee label visible whatever the join state, and fills in
        // its text, color and a user icon.
        item.emblem4?.apply {
            if (canEdit) {
                tvAssignee.visibility = View.VISIBLE
                tvAssignee.text = text
                ImageLoader.setTextColor(tvAssignee, color, ImageLoader.getColor(context, R.color.black))
                ImageLoader.setIconFromUrl(tvAssignee, iconUrl, ContextCompat.getDrawable(context, R.drawable.ic_user_vector), 14.dpToPx(context))
            }
        }

        // The PagerAdapter contract needs the view attached here. Returning the same view is what
        // isViewFromObject compares and what destroyItem removes.
        collection.addView(layout)
        return layout
    }

    /**
     * Tints the view's existing background drawable, so the view's shape is kept. Nothing changes
     * when colorStr fails isNotEmpty.
     */
    private fun applyBgColor(colorStr: String?, view: View) {
        if (colorStr.isNotEmpty())
            ImageLoader.tintDrawable(view.background, Color.parseColor(colorStr))
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        return upcomingLiveModelList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    /**
     * With clearList false the new items are appended after the current ones. The flag is stored
     * before notifyDataSetChanged, so the rebuilt pages see it.
     */
    fun updateList(clearList: Boolean, isTrialEnabled: Boolean, list: ArrayList<UpcomingLiveModel>) {
        this.isTrialEnabled = isTrialEnabled
        if (clearList)
            upcomingLiveModelList.clear()
        upcomingLiveModelList.addAll(list)
        notifyDataSetChanged()
    }
}
