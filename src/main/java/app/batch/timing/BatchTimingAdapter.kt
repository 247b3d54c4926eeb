/*
 * A RecyclerView adapter that shows one row per timing entry, with every row using the single
 * layout type fixed at construction. Type 0 inflates an overview row showing day plus time range;
 * any other type inflates a row with only the time range. Each row shows the subject, the faculty
 * name and a faculty avatar that falls back to a name-based placeholder. When editable is true,
 * the more icon is visible and tapping a row reports its position to the listener registered
 * through setListener.
 */
package app.batch.timing

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.enums.CountFormatter
import app.enums.ImageLoader
import co.classplus.app.data.model.batch.overview.Timing
import co.jarvis.seth.R
import de.BatchTimingListener

/**
 * viewType applies to every row, and a null timings list shows as an empty list.
 */
class BatchTimingAdapter(private val context: Context, private val timings: ArrayList<Timing>?, private val viewType: Int, val editable: Boolean?) :
    androidx.recyclerview.widget.RecyclerView.Adapter<BatchTimingAdapter.TimingViewHolder>() {

    /**
     * Stays null until setListener is called, so row taps before then do nothing.
     */
    private var listener: BatchTimingListener? = null

    override fun getItemCount(): Int {
        return timings?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    override fun onBindViewHolder(holder: TimingViewHolder, position: Int) {
        val option = timings?.get(position) ?: return
        holder.bind(option)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimingViewHolder {
        // For example, an adapter built with viewType 0 gets the overview layout, while 1 or any
        // other value gets item_batch_timing.
        val layout =
            if (viewType == 0) R.layout.item_overview_batch_timing else R.layout.item_batch_timing
        return TimingViewHolder(
            LayoutInflater.from(parent.context).inflate(
                layout, parent, false
            )
        )
    }

    fun setListener(listener: BatchTimingListener) {
        this.listener = listener
    }

    inner class TimingViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up by id and may be null, so every update below uses a safe call.
         */
        private val ivMore: ImageView? = itemView.findViewById(R.id.iv_more)
        private val heading: TextView? = itemView.findViewById(R.id.tvHeading)
        private val timingsText: TextView? = itemView.findViewById(R.id.tv_timings)
        private val tutorName: TextView? = itemView.findViewById(R.id.tv_tutor_name)
        private val tutorIcon: ImageView? = itemView.findViewById(R.id.iv_tutor_icon)

        @SuppressLint("SetTextI18n")
        fun bind(option: Timing) {
            heading?.text = option.subjectName
            tutorName?.text = option.facultyName
            if(getItemViewType() == 0) {
                timingsText?.text = CountFormatter.formatDay(itemView.context, option.day) + "," + CountFormatter.formatTime(option.start) + " - " + CountFormatter.formatTime(option.end)
            } else {
                // With a display density of 2.0, 16.px gives 32 pixels of right padding.
                timingsText?.setPadding(0, 0, 16.px, 0)
                timingsText?.text = CountFormatter.formatTime(option.start) + " - " + CountFormatter.formatTime(option.end)
            }

            ImageLoader.loadImage(tutorIcon, option.facultyImageUrl, ImageLoader.avatarPlaceholder(option.facultyName, "#1e88f5"))
            // A null editable is treated the same as false.
            ivMore?.visibility = if(editable == true) View.VISIBLE else View.GONE
            itemView.setOnClickListener {
                if(editable == true) {
                    // adapterPosition is read when the tap happens, so it reflects the row's
                    // current place in the list rather than its place at bind time.
                    listener?.onMoreClick(adapterPosition)
                }
            }
        }

        // Converts a dp value to pixels using the screen density
        private val Int.px: Int
            get() = (this * context.resources.displayMetrics.density).toInt()
    }
}
