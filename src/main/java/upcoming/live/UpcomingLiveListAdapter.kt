/*
 * A RecyclerView adapter that lists upcoming live sessions under date headers, shows each row as
 * scheduled or live depending on the current time, and passes taps to a SheetLiveListener. Data
 * arrives through updateList, which changes the backing list and rebinds every row.
 * onBindViewHolder hands each model to the holder's bind, which also reads the previous item in
 * the same list to decide whether to show a header. Click handlers look up the model by the
 * holder's current position at click time, not the model from bind. Visibility set in bind, such
 * as the go-live button, also controls what a card tap does.
 */
package upcoming.live

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.enums.Constants
import app.enums.DateUtils2
import app.enums.ImageLoader
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.jarvis.seth.R
import java.util.Calendar
import resources.ResourceUtils
import utils.dpToPx
import utils.isNotEmpty
import utils.isYes
import utils.toVisibleOrGone

/**
 * userType is compared only with the TUTOR role value. studentView decides whether the faculty
 * name or the assignee is shown, and which permission object allows editing.
 */
class UpcomingLiveListAdapter(
    private var sheetLiveListener: SheetLiveListener, var userType: Int?, val studentView: Boolean
) : RecyclerView.Adapter<UpcomingLiveListAdapter.UpcomingLiveViewHolder>() {

    /**
     * The adapter and every holder share this list, and holders index into it by adapter position,
     * so it must match what RecyclerView was last told about.
     */
    private var upcomingLiveListModelList: ArrayList<UpcomingLiveModel> = ArrayList(0)

    override fun getItemCount(): Int {
        return upcomingLiveListModelList.size
    }

    /**
     * When shouldClearList is false, the new items are added after the existing ones and
     * duplicates are kept. A full notifyDataSetChanged is needed because a row's date header
     * depends on its neighbour, so a partial update could leave stale headers.
     */
    fun updateList(shouldClearList: Boolean, upcomingLiveModelList: ArrayList<UpcomingLiveModel>) {
        if (shouldClearList) {
            upcomingLiveListModelList.clear()
        }
        upcomingLiveListModelList.addAll(upcomingLiveModelList)
        notifyDataSetChanged()
    }

    /**
     * The string this returns is the grouping key, and rows whose keys are equal share one header.
     */
    private fun formatDate(dateInMillis: Long): String {
        return DateUtils2.formatEpoch(dateInMillis, DateUtils2.FORMAT_DATE)
    }

    override fun onBindViewHolder(holder: UpcomingLiveViewHolder, position: Int) {
        val upcomingLiveModel = upcomingLiveListModelList[position]
        holder.bind(upcomingLiveModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpcomingLiveViewHolder {
        val viewLayout =
            LayoutInflater.from(parent.context).inflate(R.layout.listitem_bottom_sheet_upcoming_live_classes_new, parent, false)
        return UpcomingLiveViewHolder(viewLayout)
    }

    /**
     * The casts require the row root to be the item view's layout and the card to sit inside a
     * LinearLayout, or a ClassCastException is thrown. Left and right margins are always zero, and
     * the values are given in dp and converted to pixels.
     */
    private fun applyMargins(
        view: View,
        layout: LinearLayout,
        card: CardView,
        layoutMarginTopDp: Int,
        cardMarginTopDp: Int,
        layoutMarginBottomDp: Int
    ) {
        val layoutParams = layout.layoutParams as RecyclerView.LayoutParams
        layoutParams.setMargins(
            0,
            dpToPx(layoutMarginTopDp, view.context),
            0,
            dpToPx(layoutMarginBottomDp, view.context)
        )
        layout.layoutParams = layoutParams

        val cardLayoutParams = card.layoutParams as LinearLayout.LayoutParams
        cardLayoutParams.setMargins(
            0,
            dpToPx(cardMarginTopDp, view.context),
            0,
            0
        )
        card.layoutParams = cardLayoutParams
    }

    /**
     * Tinting the existing background keeps its shape and only changes its colour.
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and nothing
     * is done when isNotEmpty is false.
     */
    private fun applyBackgroundColor(bgColor: String?, view: View) {
        if (bgColor.isNotEmpty()) {
            val predefinedBgColor = view.background
            ImageLoader.tintDrawable(predefinedBgColor, Color.parseColor(bgColor))
        }
    }

    inner class UpcomingLiveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val llUpcomingView: LinearLayout = itemView.findViewById(R.id.ll_upcoming_view)
        private val title: TextView = itemView.findViewById(R.id.tv_upcoming_live_title)
        private val dateSheet: TextView = itemView.findViewById(R.id.tv_upcoming_live_sheet_date)
        private val date: TextView = itemView.findViewById(R.id.tv_upcoming_live_date)
        private val goLive: TextView = itemView.findViewById(R.id.tv_upcoming_go_live)
        private val cardUpcoming: CardView = itemView.findViewById(R.id.card_upcoming)
        private val tvSchedule: TextView = itemView.findViewById(R.id.tv_schedule_label)
        private val llLiveNow: LinearLayout = itemView.findViewById(R.id.ll_live_now_label)
        private val tvLiveNow: TextView = itemView.findViewById(R.id.tv_live_now_label)
        private val ivLiveNowPlay: ImageView = itemView.findViewById(R.id.iv_live_now_play)
        private val tvTrialLabel: TextView = itemView.findViewById(R.id.tv_trial_label)
        private val tvFacultyName: TextView = itemView.findViewById(R.id.tv_faculty_name)
        private val ivDot: ImageView = itemView.findViewById(R.id.iv_dot)
        private val tvInCourseLabel: TextView = itemView.findViewById(R.id.tv_in_course_label)
        private val ivUpcomingMenu: ImageView = itemView.findViewById(R.id.iv_upcoming_menu)
        private val tvAssignee: TextView = itemView.findViewById(R.id.tv_upcoming_assignee)

        /**
         * The listeners are attached once per holder, so they must resolve the row through
         * absoluteAdapterPosition rather than capture a model.
         */
        init {
            cardUpcoming.setOnClickListener {
                // A holder can be clicked while it has no position, for example during a removal
                // animation. Indexing the list then would fail.
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val upcomingLiveModel = upcomingLiveListModelList[absoluteAdapterPosition]
                // Only tutors react to card taps. Trial items show a toast, and live rows (go-live
                // visible) do nothing. Otherwise editing needs canEdit, taken from upcomingDotMenu
                // in student view or from metadata otherwise.
                if (userType == Constants.UserRole.TUTOR.value) {
                    if (isYes(upcomingLiveModel.isTrial)) {
                        Toast.makeText(
                            itemView.context,
                            itemView.context.getString(R.string.trial_class_not_editable_msg),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (goLive.visibility != View.VISIBLE) {
                        if (studentView) {
                            if (upcomingLiveModel.upcomingDotMenu != null && isYes(upcomingLiveModel.upcomingDotMenu?.canEdit)) {
                                sheetLiveListener.onEditItem(upcomingLiveModel, absoluteAdapterPosition)
                            }
                        } else {
                            val metadata = upcomingLiveModel.metadata
                            if (metadata != null && isYes(metadata.canEdit)) {
                                sheetLiveListener.onEditItem(upcomingLiveModel, absoluteAdapterPosition)
                            }
                        }
                    }
                }
            }
            goLive.setOnClickListener {
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val upcomingLiveModel = upcomingLiveListModelList[absoluteAdapterPosition]
                sheetLiveListener.onGoLiveClick(upcomingLiveModel, absoluteAdapterPosition)
            }
        }

        /**
         * The order of steps matters here. Visibility is reset first for recycled holders, and
         * later steps read visibility set by earlier ones: ivDot, the student live branch and
         * every emblem block.
         */
        fun bind(upcomingLiveModel: UpcomingLiveModel) {
            title.text = upcomingLiveModel.title
            // A recycled holder may come from a live row: the date shows again and the assignee hides.
            date.isVisible = true
            tvAssignee.isVisible = false
            tvInCourseLabel.text = upcomingLiveModel.courseText

            // The faculty name is never hidden here. Because studentView is fixed for the adapter,
            // student rows keep the layout's own visibility.
            if (!studentView) {
                tvFacultyName.visibility = View.VISIBLE
                tvFacultyName.text = upcomingLiveModel.liveCard?.text2
            }

            tvInCourseLabel.visibility = (userType == Constants.UserRole.TUTOR.value).toVisibleOrGone()
            // The dot separates two labels, so it appears only when both of them are visible.
            ivDot.visibility = (tvFacultyName.isVisible && tvInCourseLabel.isVisible).toVisibleOrGone()

            ivUpcomingMenu.visibility = (upcomingLiveModel.upcomingDotMenu != null).toVisibleOrGone()

            // This listener is set again on every bind and reads the model at click time, so it
            // follows moves of the row.
            ivUpcomingMenu.setOnClickListener {
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val upcomingLiveModel = upcomingLiveListModelList[absoluteAdapterPosition]
                sheetLiveListener.onDotMenuClick(ivUpcomingMenu, upcomingLiveModel, absoluteAdapterPosition)
            }


            val scheduleTimeValue = upcomingLiveModel.scheduleTime
            if (scheduleTimeValue != null) {
                val scheduleTime = scheduleTimeValue.toLong()
                date.text = DateUtils2.formatEpoch(scheduleTime, DateUtils2.STANDARD_DATE_FORMAT)
                val currentDate = formatDate(scheduleTime)

                // Compares formatted date-time strings, not raw millis, so two items share a
                // header only when they format identically under FORMAT_DATE.
                val prevDate = if (absoluteAdapterPosition != 0) {
                    val prev = upcomingLiveListModelList[absoluteAdapterPosition - 1].scheduleTime?.toLong()
                    if (prev != null) formatDate(prev) else ""
                } else ""

                // The date header is shown only when this item starts a new date group
                dateSheet.visibility = (prevDate.isEmpty() || (prevDate != currentDate)).toVisibleOrGone()
                if (dateSheet.isVisible) {
                    val day = DateUtils2.formatEpoch(scheduleTime, "dd")
                    val month = DateUtils2.formatEpoch(scheduleTime, "MMM")
                    dateSheet.text = String.format("%s\n%s", day, month)

                    // Header rows get 24dp above the row and 0dp above the card, and the last row
                    // also gets 54dp below it. Rows without a header get 8dp above the card
                    // instead, so one group's cards sit close together.
                    val isLastItem = (absoluteAdapterPosition == upcomingLiveListModelList.size - 1)
                    val marginBottom = if (isLastItem) 54 else 0
                    applyMargins(itemView, llUpcomingView, cardUpcoming, 24, 0, marginBottom)

                } else {
                    applyMargins(itemView, llUpcomingView, cardUpcoming, 0, 8, 0)
                }

                // Example: a session scheduled 60000 ms from now gives timeDiff 60000, so only the
                // schedule label shows. Once now reaches the scheduled time, timeDiff is 0 or less
                // and the live label and go-live button replace it.
                val currentTime = Calendar.getInstance().timeInMillis
                val timeDiff = scheduleTime - currentTime
                // If maxEditTime is missing, editTimeDiff is 0, which still passes the >= 0 check
                // below, so the menu can stay visible.
                val editTimeDiff = upcomingLiveModel.maxEditTime?.toLong()?.minus(currentTime) ?: 0L

                tvSchedule.visibility = (timeDiff > 0).toVisibleOrGone()
                llLiveNow.visibility = (timeDiff <= 0).toVisibleOrGone()
                goLive.visibility = (timeDiff <= 0).toVisibleOrGone()

                tvTrialLabel.visibility = isYes(upcomingLiveModel.isTrial).toVisibleOrGone()


                // For a live row in student view, the assignee replaces the date and the menu
                // shows only while the edit window is open. The go-live button is kept only for
                // the assignee.
                if (goLive.visibility == View.VISIBLE && studentView) {
                    tvAssignee.isVisible = true
                    date.isVisible = false
                    ivUpcomingMenu.visibility = (editTimeDiff >= 0 && upcomingLiveModel.upcomingDotMenu != null).toVisibleOrGone()

                    if (!isYes(upcomingLiveModel.isAssignee)) {
                        goLive.isVisible = false
                    }
                }
            }


            // Every emblem block styles only the view that the time logic left visible, so these
            // blocks must run after it.
            upcomingLiveModel.emblem?.let {
                if (date.isVisible) {
                    ImageLoader.setIconFromUrl(
                        date,
                        it.iconUrl,
                        ResourceUtils.getDrawable(itemView.context, R.drawable.ic_clock),
                        dpToPx(14, itemView.context)
                    )
                }
            }

            // The fallback colours are used when the emblem colour cannot be applied. The live
            // label defaults to white text.
            upcomingLiveModel.emblem1?.let { it ->
                if (llLiveNow.isVisible) {
                    tvLiveNow.text = it.text
                    ImageLoader.setTextColor(tvLiveNow, it.color, ImageLoader.getColor(itemView.context, R.color.white))
                    applyBackgroundColor(it.bgColor, llLiveNow)
                }
            }

            upcomingLiveModel.emblem2?.let { it ->
                if (tvSchedule.isVisible) {
                    tvSchedule.text = it.text
                    ImageLoader.setTextColor(tvSchedule, it.color, ImageLoader.getColor(itemView.context, R.color.gray_deep_dark))
                    applyBackgroundColor(it.bgColor, tvSchedule)
                }
            }

            upcomingLiveModel.emblem3?.let { it ->
                if (tvTrialLabel.isVisible) {
                    tvTrialLabel.text = it.text
                    ImageLoader.setTextColor(tvTrialLabel, it.color, ImageLoader.getColor(itemView.context, R.color.white))
                    applyBackgroundColor(it.bgColor, tvTrialLabel)
                }
            }

            // The button text changes only when liveCard and its cta exist, so otherwise a
            // recycled holder keeps its previous text.
            upcomingLiveModel.liveCard?.let { liveCard ->
                liveCard.cta?.let { cta ->
                    goLive.text = cta.text
                }
            }

            // In student view, emblem4 makes the assignee visible even for scheduled rows, next to
            // the date.
            upcomingLiveModel.emblem4?.let {
                if (studentView) {
                    tvAssignee.isVisible = true
                    tvAssignee.text = it.text
                    ImageLoader.setTextColor(tvAssignee, it.color, ImageLoader.getColor(itemView.context, R.color.black))
                    ImageLoader.setIconFromUrl(
                        tvAssignee,
                        it.iconUrl,
                        ResourceUtils.getDrawable(itemView.context, R.drawable.ic_user_vector),
                        dpToPx(14, itemView.context)
                    )
                }
            }
        }
    }

    /**
     * Each callback receives the model and the position read at click time.
     */
    interface SheetLiveListener {
        fun onGoLiveClick(upcomingLiveModel: UpcomingLiveModel, position: Int)
        fun onDotMenuClick(view: View, upcomingLiveModel: UpcomingLiveModel, position: Int)
        fun onEditItem(upcomingLiveModel: UpcomingLiveModel, position: Int)
    }
}
