/*
 * Binds a list of event cards into RecyclerView rows, each showing a heading, subheading, a time
 * line, a footer icon, an emblem and a status label. onCreateViewHolder inflates a row and the
 * holder wires its click listeners once; onBindViewHolder passes each non-null card to bindCard,
 * which fills the views. The status is either the card's own text or, for time-series cards, a
 * label that computeEventStatus derives by parsing start and end dates and times with
 * parseDateTime and comparing them with the current moment. computeEventStatus stores that moment
 * in the adapter-level currentTime field, so every time-series bind overwrites it. Row taps send
 * an analytics event and then follow the card's deeplink, while taps on the date area follow the
 * footer's deeplink.
 */
package app.cards

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.wellenia.CardResponseModel
import co.jarvis.seth.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

import app.enums.CountFormatter
import app.enums.DeeplinkNavigator
import app.enums.DateUtils2
import app.enums.ImageLoader
import app.enums.Logger

import analytics.Analytics

/**
 * cards may be null, which shows no rows. sourceScreen and cardType are passed unchanged into
 * every click analytics event.
 */
class CarouselEventAdapter(
    private val mContext: Context,
    private val cards: ArrayList<CardResponseModel>?,
    private val sourceScreen: String?,
    private val cardType: Int
) : RecyclerView.Adapter<CarouselEventAdapter.EventViewHolder>() {

    /**
     * Views are looked up once per inflated row. The listeners in init look the card up by adapter
     * position when the click happens, so they stay correct after the holder is rebound to another
     * card.
     */
    inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvHeading: TextView = itemView.findViewById(R.id.tvHeading)
        val subHeading: TextView = itemView.findViewById(R.id.subHeading)
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val tvEmblem: TextView = itemView.findViewById(R.id.tvEmblem)
        private val imgFooterIcon: ImageView = itemView.findViewById(R.id.imgFootericon)
        private val imgThreeDots:ImageView=itemView.findViewById(R.id.imgThreeDots)
       private val llDate:LinearLayout=itemView.findViewById(R.id.ll_Date)
        private val llThreeDots:LinearLayout=itemView.findViewById(R.id.ll_threedots)

        init {
            // Taps on the menu icon are consumed without an action
            imgThreeDots.setOnClickListener { }
            llDate.setOnClickListener {
                // absoluteAdapterPosition is -1 while the row has no position; getOrNull then
                // gives null and the click does nothing.
                val card = cards?.getOrNull(absoluteAdapterPosition)
                card?.footer?.deeplink?.let {
                    DeeplinkNavigator.navigate(mContext, it, null)
                }
            }
            itemView.setOnClickListener {
                // Same lookup as above. A missing card still sends the analytics event, with null
                // card fields and the raw position.
                val card = cards?.getOrNull(absoluteAdapterPosition)
                // Tracking is wrapped so that an exception from building or sending the event is
                // logged and the deeplink below is still followed.
                try {
                    // Only non-null text fields are added, so the property map may be empty.
                    val properties = HashMap<String, Any>()
                    card?.heading?.let { properties.put("heading", it) }
                    card?.subHeading?.let { properties.put("sub_heading", it) }
                    card?.text?.let { properties.put("text", it) }
                    Analytics.trackCardClick(
                        mContext,
                        absoluteAdapterPosition,
                        cardType,
                        "carousel_events_card",
                        null,
                        card?.deeplink,
                        null,
                        card?.title,
                        sourceScreen,
                        properties
                    )
                } catch (e: java.lang.Exception) {
                    Logger.logError(e)
                }
                // Navigation runs after tracking and only when the card has a top-level deeplink.
                card?.deeplink?.let {
                    DeeplinkNavigator.navigate(mContext, it, null)
                }
            }
        }

        /**
         * Every view is set on each bind, even when the card's value is null, so nothing from a
         * previously bound card is left behind.
         */
        fun bindCard(option: CardResponseModel) {
            // Stores this holder's layout position in the adapter-wide position field, which
            // therefore holds the last bound row.
            this@CarouselEventAdapter.position = getPosition()
            // The drawable is tinted with the emblem's bgColor, with the white string passed as
            // the fallback, and is then set as the emblem background.
            val drawable =
                Logger.getDrawable(R.drawable.shape_rectangle_filled_white_outline_gray_r17, mContext)

            ImageLoader.applyTintedBackground(drawable, tvEmblem, option.emblem?.bgColor, "#ffffff")

            tvEmblem.background = drawable

            tvHeading.setText(option.heading)

            subHeading.setText(option.subHeading)

            // The epoch-based footer1 is used when either epoch is present. For example, epoch1
            // set and epoch2 null gives the label plus the start only. Otherwise the plain footer
            // heading is shown.
            if (option.footer1?.epoch1 != null || option.footer1?.epoch2 != null) {
                setDateRangeText(tvTime,
                    option.footer1?.txt,
                    option.footer1?.epoch1,
                    option.footer1?.epoch2
                )
            } else
                tvTime.setText(option.footer?.heading)

            // ic_clock_time is passed as the placeholder for a missing footer icon.
            ImageLoader.loadImage(imgFooterIcon, option.footer?.icon, R.drawable.ic_clock_time)
            // threeDotMenu must be non-null here, because the !! throws otherwise and this line is
            // outside any try. An empty menu hides the menu area.
            llThreeDots.visibility = if(option.threeDotMenu!!.size >0)View.VISIBLE else View.GONE
            tvEmblem.setText(option.emblem?.text)
            ImageLoader.setTextColor(tvEmblem, option.emblem?.color, "#ffffff")
            var status = empty
            // statusType is compared case-sensitively. A null or unknown type keeps the empty
            // value, and for TEXT a null statusText keeps it too.
            if (option.statusType.equals("TEXT")) {
                if (option.statusText != null) {
                   status = option.statusText!!
                }
            } else if (option.statusType.equals("TIMESERIES")) {
                // Any exception from the time calculation is logged and leaves the status at the
                // empty value instead of breaking the bind. This includes the NullPointerException
                // from a !! on an unparseable date.
                try {
                    status = computeEventStatus(option)
                } catch (e: Exception) {
                    Logger.logError(e)
                }

            }
            tvStatus.setText(status)
        }
    }

    /**
     * A null list counts as zero rows, so onBindViewHolder never runs for it.
     */
    override fun getItemCount(): Int {
        return cards?.size ?: 0
    }

    private val timePattern: Pattern =  Pattern.compile("^(?:1[0-2]|0?[0-9]):[0-5][0-9]\\s?(?:am|pm)?")
    val empty = ""
    var tag: String? = null
    /**
     * Holds the current moment, re-parsed through the date-time pattern. computeEventStatus sets
     * it before its comparisons, and all holders share it.
     */
    var currentTime: Date? = null

    /**
     * Written by bindCard on each bind; it holds the layout position of the most recently bound
     * row.
     */
    var position = 0

    // Builds the status label of a time-series card from its start and end dates and times
    private fun computeEventStatus(model: CardResponseModel): String {
        // The end moment depends on which fields are present. With an endDate, the end is endDate
        // plus endTime; with only an endTime, it is startDate plus endTime; with neither, only the
        // start moment is checked. A missing startDate gives the empty status.
        val startDate = model.startDate
        val endDate = model.endDate
        val startTime = model.startTime
        val endTime = model.endTime
        val currentTime = Calendar.getInstance().time
        val dF = SimpleDateFormat(
            String.format(
                ClassplusApplication.appContext.getString(R.string.comma_separated_full_date_time),
                DateUtils2.STANDARD_DATE_FORMAT,
                DateUtils2.STANDARD_TIME_FORMAT
            ),
            Locale.getDefault()
        )

       val dFF = SimpleDateFormat(
            String.format(
                ClassplusApplication.appContext.getString(R.string.comma_separated_full_date_time),
                DateUtils2.STANDARD_DATE_FORMAT,
                DateUtils2.STANDARD_TIME_FORMAT
            ),
            Locale.getDefault()
        )
        if(currentTime.after(parseDateTime(startDate, startTime))){
           println( " 1002 true after  ")
        } else if(currentTime.before(parseDateTime(startDate, startTime))) {
            println( " 1002 true before  ")
        } else{
            println( " 1002 same  ")
        }

        // Formatting and then parsing now with the same pattern drops any precision the pattern
        // does not keep. This puts now on the same scale as the parsed start and end moments.
        this.currentTime = dFF.parse(dF.format(currentTime))

        var sdf = SimpleDateFormat(
            DateUtils2.STANDARD_TIME_FORMAT,
            Locale.getDefault()
        )

        parseTime(sdf.format(Date()))
        val d = Date()
        var dateFormat = SimpleDateFormat(
            DateUtils2.STANDARD_DATE_FORMAT,
            Locale.getDefault()
        )
        CountFormatter.getDateInstanceFromIstString(dateFormat.format(d), DateUtils2.STANDARD_DATE_FORMAT)

        var status = ""
        if (!startDate.isNullOrEmpty()) {
            val eventStart: Date =
                CountFormatter.getDateInstanceFromIstString(startDate, DateUtils2.STANDARD_DATE_FORMAT)
            if (!startDate.isNullOrEmpty() && !endDate.isNullOrEmpty()) {
                CountFormatter.getDateInstanceFromIstString(endDate, DateUtils2.STANDARD_DATE_FORMAT)
                // Both ends today: the status is ongoing strictly between start and end, a
                // countdown before start, and completed after end. The completed check runs last
                // and so wins. A now exactly equal to the start leaves the status unset.
                if (isToday(parseDateTime(startDate, startTime)) && isToday(parseDateTime(endDate, endTime))) {
                    if ((this.currentTime?.time!! > parseDateTime(startDate, startTime)?.time!!)
                        && (this.currentTime?.time!! < parseDateTime(endDate, endTime)?.time!!)
                    ) {
                        status = ClassplusApplication.appContext.getString(R.string.event_ongoing)
                    } else if (this.currentTime?.time!! < parseDateTime(startDate, startTime)?.time!!) {
                        status = formatTimeUntilStart(startTime)
                    }
                    if (this.currentTime?.time!! > parseDateTime(endDate, endTime)?.time!!) {
                        status = ClassplusApplication.appContext.getString(R.string.event_completed)
                    }
                } else if (isToday(parseDateTime(startDate, startTime))) {
                    if ((this.currentTime?.time!! > parseDateTime(startDate, startTime)?.time!!)
                        && (this.currentTime?.time!! < parseDateTime(endDate, endTime)?.time!!)
                    ) {
                        status = ClassplusApplication.appContext.getString(R.string.event_ongoing)
                    }
                    if (this.currentTime?.time!! - parseDateTime(startDate, startTime)?.time!! < 0) {
                        status = formatTimeUntilStart(startTime)
                    } else if (this.currentTime?.time!! > parseDateTime(endDate, endTime)?.time!!) {
                        status = ClassplusApplication.appContext.getString(R.string.event_completed)
                    }
                } else {
                    // Start not today: before the start shows the start date through
                    // on_date_formate, after the end shows completed, and between the two shows
                    // nothing.
                    if (this.currentTime?.time!! < parseDateTime(startDate, startTime)?.time!!) {
                        val date = DateUtils2.convertDate(
                            startDate,
                            DateUtils2.STANDARD_DATE_FORMAT,
                            DateUtils2.STANDARD_DATE_FORMAT
                        )
                        status = String.format(
                            ClassplusApplication.appContext.getString(R.string.on_date_formate),
                            date
                        )
                    } else if (this.currentTime?.time!! > parseDateTime(endDate, endTime)?.time!!) {
                        status = ClassplusApplication.appContext.getString(R.string.event_completed)
                    } else {
                        status = empty
                    }
                }
            } else if ((!endTime.isNullOrEmpty() && !startDate.isNullOrEmpty()) && !startTime.isNullOrEmpty()) {
                if (isToday(parseDateTime(startDate, startTime))) {
                    if ((this.currentTime?.time!! > parseDateTime(startDate, startTime)?.time!!)
                        && (this.currentTime?.time!! < parseDateTime(startDate, endTime)?.time!!)
                    ) {
                        status = ClassplusApplication.appContext.getString(R.string.event_ongoing)
                    } else if (this.currentTime?.time!! - parseDateTime(startDate, endTime)?.time!! < 0) {
                        status = formatTimeUntilStart(startTime)
                    }
                    if (this.currentTime?.time!! > parseDateTime(startDate, endTime)?.time!!) {
                        status = ClassplusApplication.appContext.getString(R.string.event_completed)
                    }
                } else if (this.currentTime?.before(parseDateTime(startDate, startTime))!!) {
                    val date = DateUtils2.convertDate(
                        startDate,
                        DateUtils2.STANDARD_DATE_FORMAT,
                        DateUtils2.STANDARD_DATE_FORMAT
                    )
                    status = String.format(
                        ClassplusApplication.appContext.getString(R.string.on_date_formate),
                        date
                    )
                } else if (this.currentTime?.after(parseDateTime(startDate, startTime))!!) {
                    status = ClassplusApplication.appContext.getString(R.string.event_completed)
                }
            } else if (endTime.isNullOrEmpty() && endDate.isNullOrEmpty()) {
                if (this.currentTime?.time!! > parseDateTime(startDate, startTime)?.time!!) {
                    status = ClassplusApplication.appContext.getString(R.string.event_completed)
                } else if (this.currentTime?.before(eventStart)!!) {
                    val date = DateUtils2.convertDate(
                        startDate,
                        DateUtils2.STANDARD_DATE_FORMAT,
                        DateUtils2.STANDARD_DATE_FORMAT
                    )
                    status = String.format(
                        ClassplusApplication.appContext.getString(R.string.on_date_formate),
                        date
                    )
                } else if (!this.currentTime?.before(eventStart)!!
                    && (this.currentTime?.time!! < parseDateTime(startDate, startTime)?.time!!)
                ) {
                    status = startTime?.let { formatTimeUntilStart(it) }.toString()
                }
            }
        } else {
            status = empty
        }
        return status
    }

    /**
     * The date-time text and the parser come from the same comma_separated_full_date_time
     * template, so the text matches the pattern whenever the date and time follow the standard
     * formats. Any failure returns null, which the !! calls in computeEventStatus turn into an
     * exception.
     */
    private fun parseDateTime(date: String?, time: String?): Date? {
        try {
            val sdf =
                SimpleDateFormat(
                    String.format(
                        ClassplusApplication.appContext.getString(R.string.comma_separated_full_date_time),
                        DateUtils2.STANDARD_DATE_FORMAT, DateUtils2.STANDARD_TIME_FORMAT
                    ), Locale.getDefault()
                )
            return sdf.parse(
                String.format(
                    ClassplusApplication.appContext.getString(R.string.comma_separated_full_date_time),
                    date, time
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Null counts as not today. DateUtils.isToday compares against the device's current day in its
     * default time zone.
     */
    private fun isToday(t: Date?): Boolean {
        if (t != null) {
            return DateUtils.isToday(t.time)
        }
        return false
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        // cards is non-null whenever this runs, since getItemCount returns zero otherwise. A null
        // element is skipped and leaves the holder's previous content.
        val model = cards?.get(position)
        if (model != null) {
            holder.bindCard(model)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        // The row is inflated with attachToRoot false because RecyclerView attaches it itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_carousel_event, parent, false)
        return EventViewHolder(view)
    }

    private fun setDateRangeText(
        textView: TextView,
        text: String?,
        fromTimestamp: Long?,
        toTimestamp: Long?
    ) {
        // Parts are joined with no separator except before the end moment. For example, label
        // "From " with both timestamps gives "From " + from + " - " + to, and only a to timestamp
        // gives " - " + to.
        var fullText: String = ""

        // Append the label if it is not null
        if (text != null) {
            fullText += text
        }

        // Append the formatted from timestamp if it is not null
        if (fromTimestamp != null) {
            val fromDateTime = String.format(
                textView.context.getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(fromTimestamp, DateUtils2.STANDARD_DATE_FORMAT),
                DateUtils2.formatEpoch(fromTimestamp, DateUtils2.STANDARD_TIME_FORMAT)
            )
            fullText += fromDateTime
        }

        // Append the formatted to timestamp if it is not null
        if (toTimestamp != null) {
            val toDateTime = String.format(
                textView.context.getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(toTimestamp, DateUtils2.STANDARD_DATE_FORMAT),
                DateUtils2.formatEpoch(toTimestamp, DateUtils2.STANDARD_TIME_FORMAT)
            )
            fullText += " - $toDateTime"
        }

        // Set the text of the text view to the full text
        textView.text = fullText
    }

    // Helper method to format time until event starts
    @SuppressLint("SimpleDateFormat")
    private fun formatTimeUntilStart(eventStartTime: String?): String {
        // Both now and the event time are reduced to time of day with STANDARD_TIME_FORMAT, so the
        // date part is ignored. A null or unparseable start time throws, and bindCard's catch
        // absorbs it.
        val currentTime =
            SimpleDateFormat(
                DateUtils2.STANDARD_TIME_FORMAT,
                Locale.getDefault()
            ).format(Date())

        val dateFormat =
            SimpleDateFormat(
                DateUtils2.STANDARD_TIME_FORMAT,
                Locale.getDefault()
            )


        val currentDate = dateFormat.parse(currentTime)
        val eventStartDate = dateFormat.parse(eventStartTime)

        val dateToday24 = dateFormat.parse("24:00:00")

        val dateToday = dateFormat.parse("00:00:00")

        // A start time earlier than now is counted as the next day's
        var diff = eventStartDate.time - currentDate.time
        if (diff < 0) {
            // Wrap-around adds the time left today to the time after midnight. Example, if
            // 24:00:00 parses to one day after 00:00:00: with now at 23:00 and start at 01:00, a
            // diff of -22 h becomes 1 h + 1 h = 2 h.
            diff = dateToday24.time - currentDate.time + (eventStartDate.time - dateToday.time)
        }

        // Calculate the number of days, hours, and minutes between the current time and the event start time
        val days = (diff / (24 * 60 * 60 * 1000))
        val hours = (diff - (days * 24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
        val minutes = (diff - (days * 24 * 60 * 60 * 1000) - (hours * 60 * 60 * 1000))/ (60 * 1000)


          // Only hours and minutes fill event_start_time; days are not part of the text.
          return String.format(
              mContext.getString(R.string.event_start_time),
              hours, minutes)


    }

    // Helper method to parse time string to Date object
    private fun parseTime(time: String?): Date? {
        try {
            val sdf =
                SimpleDateFormat(
                    DateUtils2.STANDARD_TIME_FORMAT,
                    Locale.getDefault()
                )
            return sdf.parse(time)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }


}
