/*
 * Builds one course card page per entry in cards for a ViewPager, filling the title, image, price,
 * coupon and tag views from each card's emblem and CTA fields. instantiateItem inflates and binds
 * each page and wires its two click targets; destroyItem removes the page, and isViewFromObject
 * compares against the page view itself. Both the checkout click and openCourseCard call
 * trackCardClick, which parses course details from the cta2 deeplink's paramFour and sends an
 * analytics event before control passes to the AdapterCallback or DeeplinkNavigator. screenName
 * can be set at any time with setScreenName because it is read only when a card is clicked.
 */
package app.cards

import analytics.Analytics
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import callbacks.AdapterCallback
import co.classplus.app.data.model.wellenia.CardResponseModel
import co.classplus.app.data.model.wellenia.revampModels.RecentCourseInfoCardModel
import co.jarvis.seth.R
import com.google.gson.Gson
import utils.isGreaterThan
import utils.isNotEmpty
import utils.isYes
import utils.toVisibleOrGone
import app.enums.Constants
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger
import app.enums.PriceStyler

/**
 * cards may be null or may hold null entries: a null list gives zero pages, and a null entry still
 * yields a page. cardType and source are passed unchanged into each analytics event.
 */
class CourseCardPagerAdapter(
    private val mContext: Context,
    private val cards: ArrayList<CardResponseModel?>?,
    private val adapterCallback: AdapterCallback,
    private val source: String?,
    private val cardType: Int
) : PagerAdapter() {

    /**
     * Shared by all pages: each parse overwrites it, so it holds whichever card was parsed most
     * recently. Only trackCardClick reads it.
     */
    private var courseInfo : RecentCourseInfoCardModel? = null
    /**
     * Read only in getScreenNameOrDefault at click time, so a value set after pages exist still
     * applies to later clicks.
     */
    private var screenName: String? = null

    fun setScreenName(screenName: String?) {
        this.screenName = screenName
    }

    /**
     * Builds the event params from the tapped card and sends them. Any exception, such as
     * malformed JSON in paramFour, is caught and logged, so no event is sent but the caller's
     * click handling after this call still runs.
     */
    private fun trackCardClick(item: CardResponseModel?, position: Int, event: String) {
        try {
            // The course of the card tapped, not of the page the pager built last.
            courseInfo = Gson().fromJson(item?.cta2?.deeplink?.paramFour, RecentCourseInfoCardModel::class.java)
            // Text fields are added only when non-null, so a card without a sub-heading sends no
            // sub_heading key at all.
            val map = HashMap<String, Any>().apply {
                item?.heading?.let { put("heading", it) }
                item?.subHeading?.let { put("sub_heading", it) }
                item?.imageUrl?.let { put("image_url", it) }
                item?.text?.let { put("text", it) }
                // course_id is the first entry of courseList and is added only when
                // isGreaterThan(0) holds for the list size; otherwise the key is left out.
                if(courseInfo?.courseList?.size.isGreaterThan(0))
                put("course_id",courseInfo?.courseList?.get(0).toString())
                // A blank course name falls back to the heading: a courseName of "  " trims to "",
                // so a card headed "Physics" sends "Physics".
                put("course_name",
                    if(courseInfo?.courseName?.trim().isNullOrEmpty()) {
                        item?.heading
                    }else{
                        courseInfo?.courseName
                    }.toString())
                // course_price and coupon_code are always added; when courseInfo is null, toString
                // on a null value gives the text "null".
                put("course_price",courseInfo?.currentAmount.toString())
                put("has_coupon",courseInfo?.isCouponApplied.isYes().toString())
                put("coupon_code",courseInfo?.couponCode.toString()
                )
                put("is_installment",courseInfo?.installmentId.isYes().toString())
            }

            // cardPosition is fixed to "drop_card" for both click events. cta is the card's
            // primary deeplink, not the cta2 deeplink the course details came from.
            Analytics.trackCardEvent(
                context = mContext,
                position = position,
                cardType = cardType,
                eventName = event,
                eventCategory = null,
                cta = item?.cta?.deeplink,
                cardPosition = "drop_card",
                sectionTitle = item?.title,
                source = source,
                params = map
            )
        } catch (e : Exception){
            Logger.logError(e)
        }

    }

    /**
     * The object returned by instantiateItem is the page view itself, so it can be cast and
     * removed directly.
     */
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        // A null card list yields an empty pager rather than an error.
        return cards?.size ?: 0
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(mContext)
        // attachToRoot is false so that the page is added only once, by addView at the end of this
        // method.
        val layout = inflater.inflate(R.layout.dynamic_card_buy_now_payment, collection, false) as ViewGroup

        val rvTags: RecyclerView = layout.findViewById(R.id.rv_tags)
        val tvCourseTitle: TextView = layout.findViewById(R.id.tv_course_title)

        val llCouponDiscount: LinearLayout = layout.findViewById(R.id.ll_coupon_discount)
        val ivIconCoupon: ImageView = layout.findViewById(R.id.iv_icon_coupon)
        val tvCouponDiscount: TextView = layout.findViewById(R.id.tv_coupon_discount)

        val ivCourseImage: ImageView = layout.findViewById(R.id.iv_course_image)
        val tvDiscPrice: TextView = layout.findViewById(R.id.tv_disc_price)
        val tvPrice: TextView = layout.findViewById(R.id.tv_price)
        val tvDiscount: TextView = layout.findViewById(R.id.tv_discount)
        val llPriceInfo: LinearLayout = layout.findViewById(R.id.ll_price_info)
        val tvPurchaseCourse: TextView = layout.findViewById(R.id.tv_purchase_course)
        val llAppliedCoupon: LinearLayout = layout.findViewById(R.id.ll_applied_coupon)
        val ivCouponApplied: ImageView = layout.findViewById(R.id.iv_coupon_applied)
        val tvAppliedCoupon: TextView = layout.findViewById(R.id.tv_applied_coupon)

        // The entry may be null. Every binding below uses safe calls, so such a page gets a null
        // title and each section's visibility is computed from a false flag.
        val cardModel = cards?.get(position)

        // title
        tvCourseTitle.text = cardModel?.heading

        // image
        ImageLoader.loadImage(ivCourseImage,cardModel?.imageUrl,R.drawable.course_placeholder)

        // coupon discount
        llCouponDiscount.visibility = (cardModel?.emblem1 != null).toVisibleOrGone()
        // Each emblem block follows one pattern: visibility from whether the emblem exists, then
        // text, text colour and background, each with a resource colour passed as the default.
        cardModel?.emblem1?.let {
            tvCouponDiscount.text = it.text
            // The icon's visibility follows icon?.isNotEmpty(), which is itself null when icon is
            // null.
            ivIconCoupon.visibility = (it.icon?.isNotEmpty()).toVisibleOrGone()
            ImageLoader.loadImage(ivIconCoupon,it.icon, R.drawable.ic_list)
            ImageLoader.setTextColor(tvCouponDiscount,it.color, ImageLoader.getColor(mContext,R.color.white))
            ImageLoader.applyTintedBackground(
                defaultShape = Logger.getDrawable(R.drawable.shape_rectangle_filled_orange_r2, mContext),
                view = llCouponDiscount,
                targetBackgroundColor = it.bgColor,
                defaultTargetBackgroundColor = ImageLoader.getColor(mContext,R.color.white)
            )
        }

        // purchase course text
        tvPurchaseCourse.visibility = (cardModel?.cta2 != null).toVisibleOrGone()
        // The button's label and colours come from cta2, the same CTA whose deeplink screen
        // decides the click branch below.
        cardModel?.cta2?.let {
            tvPurchaseCourse.text = it.text
            ImageLoader.setTextColor(tvPurchaseCourse,it.color, ImageLoader.getColor(mContext,R.color.white))
            ImageLoader.applyTintedBackground(
                defaultShape = Logger.getDrawable(R.drawable.shape_rectangle_filled_primary_r8, mContext),
                view = tvPurchaseCourse,
                targetBackgroundColor = it.bgColor,
                defaultTargetBackgroundColor = ImageLoader.getColor(mContext,R.color.colorPrimary)
            )
        }

        // discounted price info
        tvDiscPrice.visibility = (cardModel?.emblem3 != null).toVisibleOrGone()
        cardModel?.emblem3?.let {
            tvDiscPrice.text = it.text
            ImageLoader.setTextColor(tvDiscPrice,it.color, ImageLoader.getColor(mContext,R.color.colorPrimaryText))
        }

        // original price info
        tvPrice.visibility = (cardModel?.emblem4 != null).toVisibleOrGone()
        cardModel?.emblem4?.let {
            // Strike-through for the original price is set from isTextStrike through isYes, before
            // the text is assigned.
            PriceStyler.setStrikeThrough(it.isTextStrike.isYes(), tvPrice)
            tvPrice.text = it.text
            ImageLoader.setTextColor(tvPrice,it.color, ImageLoader.getColor(mContext,R.color.colorSecondaryText))
        }

        // discount info
        tvDiscount.visibility = (cardModel?.emblem5 != null).toVisibleOrGone()
        cardModel?.emblem5?.let {
            tvDiscount.text = it.text
            ImageLoader.setTextColor(tvDiscount,it.color, ImageLoader.getColor(mContext,R.color.colorSecondaryText))

            // Unlike the other emblems, this background is tinted only when bgColor is non-empty;
            // otherwise the view keeps the background from the layout.
            if(it.bgColor.isNotEmpty())
                ImageLoader.applyTintedBackground(
                    defaultShape = Logger.getDrawable(R.drawable.shape_rectangle_filled_mild_green_r2, mContext),
                    view = tvDiscount,
                    targetBackgroundColor = it.bgColor,
                    defaultTargetBackgroundColor = ImageLoader.getColor(mContext,R.color.color_6FBA00)
                )
        }

        // applied coupon info
        llAppliedCoupon.visibility = (cardModel?.emblem6 != null).toVisibleOrGone()
        cardModel?.emblem6?.let {
            tvAppliedCoupon.text = it.text
            ivCouponApplied.visibility = (it.icon?.isNotEmpty()).toVisibleOrGone()
            ImageLoader.loadImage(ivCouponApplied,it.icon,R.drawable.ic_list)

            ImageLoader.setTextColor(tvAppliedCoupon,it.color, ImageLoader.getColor(mContext,R.color.white))
            ImageLoader.applyTintedBackground(
                defaultShape = Logger.getDrawable(R.drawable.shape_rectangle_filled_gradient_orange_r2, mContext),
                view = llAppliedCoupon,
                targetBackgroundColor = it.bgColor,
                defaultTargetBackgroundColor = ImageLoader.getColor(mContext,R.color.white)
            )
        }

        // The tag list is set up only when the array is non-empty; otherwise rv_tags gets no
        // layout manager or adapter.
        if(cardModel?.tagsArray != null && cardModel.tagsArray.size > 0) {
            rvTags.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
            val tagsAdapter = TagsAdapter(
                cardModel.tagsArray,
                Constants.HomeCardType.BUY_NOW_PAYMENT_CARD.value
            )
            rvTags.adapter = tagsAdapter
        }

        try {
            courseInfo = Gson().fromJson(cardModel?.cta2?.deeplink?.paramFour, RecentCourseInfoCardModel::class.java)
        }catch (e: java.lang.Exception){
            e.printStackTrace()
        }

        tvPurchaseCourse.setOnClickListener {
            // With ignoreCase true, "payment_checkout" also matches. A null screen compares false
            // and takes the open-card branch.
            if(cardModel?.cta2?.deeplink?.screen.equals("PAYMENT_CHECKOUT", true)) {
                trackCardClick(
                    cardModel,
                    position,
                    "course_drop_card_buy_now_click"
                )
                // The checkout path hands both deeplinks to the callback and navigates nothing
                // itself, unlike openCourseCard.
                adapterCallback.onPaymentCheckoutClick(cardModel?.cta?.deeplink,
                    cardModel?.cta2?.deeplink)
            }else{
                openCourseCard(cardModel,position)
            }
        }

        // A tap anywhere else on the page always opens the card, whatever cta2 holds.
        layout.setOnClickListener {
            openCourseCard(cardModel,position)
        }

        // The page view is added to the container and also returned as the key that
        // isViewFromObject matches.
        collection.addView(layout)
        return layout
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * The event is sent first. Then the primary deeplink is opened if present, and the callback is
     * notified even when there is no deeplink.
     */
    private fun openCourseCard(cardModel: CardResponseModel?, position: Int) {
        trackCardClick(
            cardModel,
            position,
            "course_overview_drop_card"
        )
        cardModel?.cta?.deeplink?.let {
            DeeplinkNavigator.navigate(
                mContext,
                it,
                null
            )
        }
        adapterCallback.onCardClicked(getScreenNameOrDefault(), Constants.HomeCardType.BUY_NOW_PAYMENT_CARD.name)
    }

    // Falls back to the card type name when no screen name was set
    private fun getScreenNameOrDefault(): String? {
        // An empty string also counts as unset, so setScreenName("") still reports the card type
        // name.
        return if (screenName.isNullOrEmpty()) Constants.HomeCardType.BUY_NOW_PAYMENT_CARD.name else screenName
    }
}
