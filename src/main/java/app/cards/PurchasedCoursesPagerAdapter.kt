/*
 * Builds each page of a purchased-courses carousel for a BasePagerAdapter. instantiateItem
 * inflates dynamic_card_items_purchased_courses, shows the card's heading, image and optional
 * call-to-action label, and adds the page to the container. destroyItem removes the page, and
 * isViewFromObject matches the page view itself. Tapping a page logs an analytics event, follows
 * the cta deeplink when one exists, and then reports the click to the AdapterCallback together
 * with a source name.
 */
package app.cards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import co.classplus.app.data.model.wellenia.CardResponseModel
import co.jarvis.seth.R
import callbacks.AdapterCallback
import analytics.Analytics
import utils.isNotEmpty
import utils.toVisibleOrGone
import pager.BasePagerAdapter
import app.enums.Constants
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger

class PurchasedCoursesPagerAdapter(
    private val context: Context,
    private val cards: ArrayList<CardResponseModel>?,
    private val callback: AdapterCallback,
    private val screenName: String?,
    private val cardType: Int
) : BasePagerAdapter() {
    
    /**
     * Source name sent to the callback on each click. getSourceName replaces a null or empty value
     * with the card type name.
     */
    private var sourceName: String? = null
    
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View?)
    }
    
    override fun getCount(): Int {
        return cards?.size ?: 0
    }
    
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val layoutInflater = LayoutInflater.from(context)
        val purchaseCourseView =
            layoutInflater.inflate(
                R.layout.dynamic_card_items_purchased_courses,
                collection,
                false
            ) as ViewGroup
        
        val titleTV = purchaseCourseView.findViewById<TextView>(R.id.tv_course_title)
        val imageIV = purchaseCourseView.findViewById<ImageView>(R.id.iv_course_image)
        val cartTV = purchaseCourseView.findViewById<TextView>(R.id.tv_purchase_course)
        
        val courseCard = cards?.get(position)
        
        titleTV.text = courseCard?.heading
        ImageLoader.loadImage(imageIV, courseCard?.imageUrl, R.drawable.course_placeholder)
        
        // The cta label is visible only when the card has a cta. Its text and text color come from
        // the cta, with white as the color fallback.
        cartTV.visibility = (courseCard?.cta != null).toVisibleOrGone()
        courseCard?.cta?.apply {
            cartTV.text = text
            ImageLoader.setTextColor(
                cartTV, color,
                ImageLoader.getColor(context, R.color.white)
            )
            // The tinted primary background is applied only for a non-empty bgColor; otherwise no
            // background is set here.
            if (bgColor.isNotEmpty()) {
                ImageLoader.applyTintedBackground(
                    Logger.getDrawable(R.drawable.shape_rectangle_filled_primary_r4, context), cartTV,
                    bgColor,
                    ImageLoader.getColor(context, R.color.colorPrimary)
                )
            }
        }
        
        purchaseCourseView.setOnClickListener {
            onCardClicked(courseCard, this, position, it)
        }
        
        collection.addView(purchaseCourseView)
        return purchaseCourseView
    }
    
    /**
     * Logs the click, navigates, then notifies the callback. Here the cta object itself is passed
     * to Analytics and the event is tagged carousel_purchase_v2_card. Exceptions from tracking are
     * logged and do not stop the steps that follow.
     */
    private fun onCardClicked(
        courseCard: CardResponseModel?,
        adapter: PurchasedCoursesPagerAdapter,
        position: Int,
        view: View
    ) {
        try {
            val eventDataHashMap = HashMap<String, Any>()
            courseCard?.heading?.let { eventDataHashMap["heading"] = it }
            val cta = courseCard?.cta
            val deeplink = courseCard?.cta?.deeplink
            Analytics.trackCardClick(
                adapter.context,
                position,
                adapter.cardType,
                "carousel_purchase_v2_card",
                cta,
                deeplink,
                null,
                courseCard?.title,
                adapter.screenName,
                eventDataHashMap
            )
        
        } catch (e: Exception) {
            Logger.logError(e)
        }
        
        courseCard?.cta?.deeplink?.let {
            DeeplinkNavigator.navigate(
                adapter.context,
                it,
                null
            )
        }
        // The callback runs on every click, even without a cta or deeplink, and always names
        // CAROUSEL_PURCHASE_CARD_V2 as the card type.
        callback.onCardItemClicked(getSourceName(), Constants.HomeCardType.CAROUSEL_PURCHASE_CARD_V2.name)
    }
    
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
    
    fun getSourceName(): String {
        // A null or empty sourceName returns CAROUSEL_PURCHASE_CARD_V2, while a set value such as
        // "home" is returned unchanged.
        return when {
            sourceName.isNullOrEmpty() -> Constants.HomeCardType.CAROUSEL_PURCHASE_CARD_V2.name
            else -> sourceName ?: ""
        }
    }
    
    fun setSourceName(sourceName: String?) {
        this.sourceName = sourceName
    }
    
}
