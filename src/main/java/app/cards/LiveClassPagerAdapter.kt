/*
 * Builds one live-class page per entry in items for a ViewPager, showing a heading, a thumbnail, a
 * top label and up to three emblems. instantiateItem inflates each page and delegates to bindLabel
 * and bindEmblem, which hide a section when its data is missing and catch colour-parsing failures.
 * bindEmblem turns epoch fields into a formatted date range through setDateRangeText. A page click
 * goes to onCardClick, which sends an analytics event and then opens the item's deeplink.
 */
package app.cards

import analytics.Analytics
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import callbacks.LiveClassCallback
import co.classplus.app.data.model.wellenia.LiveClassResponse
import co.classplus.app.data.model.videostore.course.Label
import co.jarvis.seth.R
import app.enums.DateUtils2
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger

/**
 * items may be null, giving zero pages, or may hold null entries.
 */
class LiveClassPagerAdapter(
    private val mContext: Context,
    private val items: ArrayList<LiveClassResponse?>?,
    private val callback: LiveClassCallback?,
    private val source: String?,
    private val cardType: Int
) : PagerAdapter() {

    private var screenName: String? = null

    fun setScreenName(screenName: String?) {
        this.screenName = screenName
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        return items?.size ?: 0
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.item_live_classes, collection, false) as ViewGroup
        val item = items?.get(position)
        // A null item still gets an inflated, empty page with no click listener, so the page count
        // stays in step with items.
        if (item != null) {
            val tvHeading = view.findViewById<TextView>(R.id.heading)
            tvHeading.text = item.heading

            val imageView: ImageView? = view.findViewById(R.id.iv_thumbnail)

            ImageLoader.loadImage(imageView, item.imageUrl, null)

            // emblem1 is shown as a text-only label. emblem2 to emblem4 fill the three emblem
            // slots, which can also carry an icon and a date range.
            bindLabel(item.emblem1, view.findViewById<LinearLayout>(R.id.llLabel), view.findViewById<TextView>(R.id.tv_label))
            bindEmblem(item.emblem2, view.findViewById<LinearLayout>(R.id.llEmblem1), view.findViewById<TextView>(R.id.tv_emblem1), view.findViewById<ImageView>(R.id.iv_emblem1))
            bindEmblem(item.emblem3, view.findViewById<LinearLayout>(R.id.llEmblem2), view.findViewById<TextView>(R.id.tv_emblem2), view.findViewById<ImageView>(R.id.iv_emblem2))
            bindEmblem(item.emblem4, view.findViewById<LinearLayout>(R.id.llEmblem3), view.findViewById<TextView>(R.id.tv_emblem3), view.findViewById<ImageView>(R.id.iv_emblem3))


            view.setOnClickListener { onCardClick(item, this, position, it) }
        }

        collection.addView(view)
        return view
    }

    private fun bindLabel(label: Label?, layout: LinearLayout, tv: TextView){
        try {
            // A label with empty text is hidden just like a missing one.
            if(label != null && !TextUtils.isEmpty(label.text)) {
                layout.visibility = View.VISIBLE
                tv.text = label.text
                ImageLoader.setTextColor(tv, label.color, "#FFFFFF")
                // Color.parseColor throws on a null or malformed bgColor. The catch below logs it,
                // and the label keeps its text on the layout's own background.
                ImageLoader.tintDrawable(layout.background, Color.parseColor(label.bgColor))
            } else {
                layout.visibility = View.GONE
            }
        } catch (e : java.lang.Exception){
            Logger.logError(e)
        }
    }

    private fun bindEmblem(label: Label?, layout: LinearLayout, tv: TextView, ivEmblem : ImageView){
        try {
            if(label != null){

                if(!TextUtils.isEmpty(label.text)){
                    // The icon is shown only when iconUrl is non-empty, while the row itself is
                    // shown whenever text is present.
                    if(!TextUtils.isEmpty(label.iconUrl)) {
                        ivEmblem.visibility = View.VISIBLE
                        ImageLoader.loadImage(ivEmblem, label.iconUrl, null)
                    }else{
                        ivEmblem.visibility = View.GONE
                    }
                    layout.visibility = View.VISIBLE
                    // With neither epoch set, the plain text is shown. If either epoch is set, the
                    // date range replaces it.
                    if(label.epoch1 == null && label.epoch2 == null){
                        tv.text = label.text
                    }else{
                        setDateRangeText(tv, label.txt, label.epoch1, label.epoch2)
                    }
                    ImageLoader.setTextColor(tv, label.color, "#DE000000")
                    // If parseColor throws here, the catch logs it after visibility and text are
                    // already applied, so the emblem still shows on the layout's own background.
                    ImageLoader.tintDrawable(layout.background, Color.parseColor(label.bgColor))
                }else{
                    layout.visibility = View.GONE
                }
            }else{
                layout.visibility = View.GONE
            }
        } catch (e : java.lang.Exception){
            Logger.logError(e)
        }
    }

    private fun setDateRangeText(tvLabel: TextView, txtVal: String?, epoch1: Long?, epoch2: Long?) {
        // Pieces are appended in order: the optional prefix, the first date and time, then " - "
        // and the second. With only epoch2 and no prefix, the text starts with " - ".
        var sb = ""
        if(txtVal != null){
            sb += txtVal
        }
        if(epoch1 != null){
            // Each epoch is formatted twice, once with the date pattern and once with the time
            // format, and both results fill the comma_separated_full_date_time string.
            sb += String.format(tvLabel.context.getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(epoch1, DateUtils2.DATE_PATTERN),
                DateUtils2.formatEpoch(epoch1, DateUtils2.FORMAT_TIME))
        }

        if(epoch2 != null){
            sb += " - " + String.format(tvLabel.context.getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(epoch2, DateUtils2.DATE_PATTERN),
                DateUtils2.formatEpoch(epoch2, DateUtils2.FORMAT_TIME))
        }

        tvLabel.text = sb
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity comparison matches the exact view instance that instantiateItem returned.
        return view === `object`
    }

    companion object {
        /**
         * Because it lives in the companion, it reads mContext, cardType and source through the
         * adapter passed in; private members are visible there.
         */
        private fun onCardClick(item: LiveClassResponse, adapter: LiveClassPagerAdapter, position: Int, v: View) {
            val map = HashMap<String, Any>().apply {
                item.heading?.let { put("heading", it) }
            }

            // The event is sent before navigation, with heading as the only extra param when
            // present.
            Analytics.trackCardEvent(
                context = adapter.mContext,
                position = position,
                cardType = adapter.cardType,
                eventName = "live_session_card",
                eventCategory = null,
                cta = item.deeplink,
                cardPosition = null,
                sectionTitle = null,
                source = adapter.source,
                params = map
            )

            // With no deeplink, the click is only tracked.
            item.deeplink?.let {
                DeeplinkNavigator.navigate(
                    adapter.mContext,
                    it,
                    null
                )
            }
        }
    }
}
