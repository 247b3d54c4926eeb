/*
 * Builds each page of a course-purchase carousel for a BasePagerAdapter. instantiateItem inflates
 * dynamic_card_purchase_course, fills the title, subheading, image and up to four emblem labels
 * from the CardResponseModel at that position, and adds the page to the container; destroyItem
 * later removes it. The page view itself is the page key, so isViewFromObject compares the two by
 * equality. Tapping a page records an analytics event and then opens the first emblem's deeplink
 * when there is one.
 */
package app.cards

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.classplus.app.data.model.wellenia.CardResponseModel
import co.jarvis.seth.R
import analytics.Analytics
import utils.toVisibleOrGone
import pager.BasePagerAdapter
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger

class PurchaseCoursePagerAdapter(
    private val context: Context,
    private val cards: ArrayList<CardResponseModel>?,
    private val screenName: String?,
    private val cardType: Int
) :
    BasePagerAdapter() {

    private var pageTag: String? = null

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View?)
    }

    override fun getCount(): Int {
        // A null card list yields zero pages, so the pager shows nothing.
        return cards?.size ?: 0
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val layoutInflater = LayoutInflater.from(context)
        val purchaseCourseView =
            layoutInflater.inflate(
                R.layout.dynamic_card_purchase_course,
                collection,
                false
            ) as ViewGroup

        val titleTV = purchaseCourseView.findViewById<TextView>(R.id.tv_course_title)
        val descTV = purchaseCourseView.findViewById<TextView>(R.id.tv_course_subheading)
        val imageIV = purchaseCourseView.findViewById<ImageView>(R.id.iv_course_image)
        val discPriceTV = purchaseCourseView.findViewById<TextView>(R.id.tv_disc_price)
        val priceTV = purchaseCourseView.findViewById<TextView>(R.id.tv_price)
        val discountTV = purchaseCourseView.findViewById<TextView>(R.id.tv_discount)
        val priceLL = purchaseCourseView.findViewById<LinearLayout>(R.id.ll_price_info)
        val cartTV = purchaseCourseView.findViewById<TextView>(R.id.tv_purchase_course)

        // courseCard can still be null here. In that case every text stays empty and every emblem
        // view below is hidden.
        val courseCard = cards?.get(position)

        titleTV.text = courseCard?.heading
        descTV.text = courseCard?.subHeading
        ImageLoader.loadImage(imageIV, courseCard?.imageUrl, R.drawable.course_placeholder)
        // The price row's background comes from the card's emblemBgColor, with color_FAFAFA passed
        // as the fallback.
        ImageLoader.setBackgroundColor(
            priceLL, courseCard?.emblemBgColor,
            ImageLoader.getColor(context, R.color.color_FAFAFA)
        )

        // Each emblem view is shown only when its emblem exists and is set to GONE otherwise, so a
        // missing emblem takes no space. The apply block then reads text, color and bgColor from
        // that emblem.
        cartTV.visibility = (courseCard?.emblem != null).toVisibleOrGone()
        courseCard?.emblem?.apply {
            cartTV.text = text
            ImageLoader.setTextColor(
                cartTV, color,
                ImageLoader.getColor(context, R.color.white)
            )
            ImageLoader.applyTintedBackground(
                Logger.getDrawable(R.drawable.shape_rectangle_filled_green_r2, context), cartTV, bgColor,
                ImageLoader.getColor(context, R.color.green_approved)
            )
        }

        discPriceTV.visibility = (courseCard?.emblem1 != null).toVisibleOrGone()
        courseCard?.emblem1?.apply {
            discPriceTV.text = text
            ImageLoader.setTextColor(
                discPriceTV, color,
                ImageLoader.getColor(context, R.color.colorPrimaryText)
            )
        }

        priceTV.visibility = (courseCard?.emblem2 != null).toVisibleOrGone()
        courseCard?.emblem2?.apply {
            priceTV.text = text
            ImageLoader.setTextColor(
                priceTV, color,
                ImageLoader.getColor(context, R.color.colorSecondaryText)
            )
            // The second emblem is drawn struck through. The flag is OR-ed into the current paint
            // flags so the other flags are kept.
            priceTV.setPaintFlags(priceTV.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
        }

        discountTV.visibility = (courseCard?.emblem3 != null).toVisibleOrGone()
        courseCard?.emblem3?.apply {
            discountTV.text = text
            ImageLoader.setTextColor(
                discountTV, color,
                ImageLoader.getColor(context, R.color.colorSecondaryText)
            )
            ImageLoader.applyTintedBackground(
                Logger.getDrawable(R.drawable.shape_rectangle_filled_mild_green_r2, context), discountTV,
                bgColor,
                ImageLoader.getColor(context, R.color.color_6FBA00)
            )
        }

        // The listener captures this position's courseCard, so a click reports the card bound to
        // this page.
        purchaseCourseView.setOnClickListener {
            trackCardClick(courseCard, this, position, it)
        }

        collection.addView(purchaseCourseView)
        return purchaseCourseView
    }

    /**
     * Sends a card-click analytics event and then navigates. The event map holds only the card's
     * non-null heading, subheading, image URL and text, and the event is tagged info_3_card with
     * the first emblem's deeplink. Any exception while building or sending the event is logged and
     * swallowed, so navigation still runs afterwards.
     */
    private fun trackCardClick(
        courseCard: CardResponseModel?,
        adapter: PurchaseCoursePagerAdapter,
        position: Int,
        view: View
    ) {
        try {
            val eventDataHashMap = HashMap<String, Any>()
            courseCard?.heading?.let { eventDataHashMap["heading"] = it }
            courseCard?.subHeading?.let { eventDataHashMap["sub_heading"] = it }
            courseCard?.imageUrl?.let { eventDataHashMap["image_url"] = it }
            courseCard?.text?.let { eventDataHashMap["text"] = it }
            val emblem = courseCard?.emblem
            val deeplink = emblem?.deeplink
            Analytics.trackCardClick(
                adapter.context,
                position,
                adapter.cardType,
                "info_3_card",
                null,
                deeplink,
                null,
                courseCard?.title,
                adapter.screenName,
                eventDataHashMap
            )

        } catch (e: Exception) {
            Logger.logError(e)
        }

        // Navigation sits outside the try block and runs only when the first emblem has a
        // deeplink; the other emblems' deeplinks are not used here.
        courseCard?.emblem?.deeplink?.let {
            DeeplinkNavigator.navigate(
                adapter.context,
                it,
                null
            )
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    fun setPageTag(pageTag: String?) {
        this.pageTag = pageTag
    }
}
