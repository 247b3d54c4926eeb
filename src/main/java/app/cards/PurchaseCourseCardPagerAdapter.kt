/*
 * Builds the pages of a ViewPager, each a purchase-course card inflated fresh for its position and
 * filled from one CardResponseModel. A page shows a title, an image, a coupon badge, a purchase
 * button, three price texts and a horizontal tag list. Each badge or text is visible only when its
 * emblem or cta object exists, and its colours come from the card data, with a fallback colour for
 * each. A tap on a page records analytics, opens the cta deeplink when there is one, and then
 * notifies adapterCallback with sourceId. instantiateItem adds the page view to the container and
 * destroyItem removes it, so the view itself is the page key.
 */
package app.cards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.wellenia.CardResponseModel
import co.jarvis.seth.R
import callbacks.AdapterCallback
import analytics.Analytics
import androidx.viewpager.widget.PagerAdapter
import utils.isNotEmpty
import utils.isYes
import utils.toVisibleOrGone
import app.enums.Constants
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger
import app.enums.PriceStyler

class PurchaseCourseCardPagerAdapter(
    val mContext: Context,
    val cards: ArrayList<CardResponseModel>?,
    val adapterCallback: AdapterCallback,
    val sourceName: String?,
    val cardType: Int
) : PagerAdapter() {

    // Falls back to the card type name when no source has been set
    var sourceId: String? = null
        get() {
            // For example, both a null and an empty source yield the card type name, while any
            // other value is returned unchanged.
            return (if (field.isNullOrEmpty()) Constants.HomeCardType.PURCHASE_COURSE_DESIGN_CARD_NEW.name else field)
        }

    override fun getCount(): Int {
        // A null list gives zero pages, so instantiateItem is never asked for a position.
        return (cards?.size ?: 0)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // A page's key object is its root view, because instantiateItem returns the inflated view itself.
        return view == obj
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {

        // The layout is inflated without attaching so that the addView call below adds it exactly
        // once.
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.dynamic_card_purchase_course_new, collection, false) as ViewGroup

        view.apply {
            val rvTags = findViewById<RecyclerView>(R.id.rv_tags)
            val tvCourseTitle = findViewById<TextView>(R.id.tv_course_title)
            val llCouponDiscount = findViewById<LinearLayout>(R.id.ll_coupon_discount)
            val ivIconCoupon = findViewById<ImageView>(R.id.iv_icon_coupon)
            val tvCouponDiscount = findViewById<TextView>(R.id.tv_coupon_discount)
            val ivCourseImage = findViewById<ImageView>(R.id.iv_course_image)
            val tvDiscPrice = findViewById<TextView>(R.id.tv_disc_price)
            val tvPrice = findViewById<TextView>(R.id.tv_price)
            val tvDiscount = findViewById<TextView>(R.id.tv_discount)
            val llPriceInfo = findViewById<LinearLayout>(R.id.ll_price_info)
            val tvPurchaseCourse = findViewById<TextView>(R.id.tv_purchase_course)

            // The item is looked up once and captured by the click listener, so each page always
            // reports its own card and position.
            val item = cards?.get(position)

            tvCourseTitle.text = item?.heading

            ImageLoader.loadImage(ivCourseImage, item?.imageUrl, R.drawable.course_placeholder)

            // The coupon row is hidden when the card has no emblem1, and the block below then
            // leaves its views unfilled.
            llCouponDiscount.visibility =
                toVisibleOrGone(item?.emblem1 != null)

            item?.emblem1?.run {
                tvCouponDiscount.text = this.text

                ivIconCoupon.visibility =
                    toVisibleOrGone(this.icon?.isNotEmpty())
                ImageLoader.loadImage(
                    ivIconCoupon,
                    this.icon,
                    R.drawable.ic_list
                )
                ImageLoader.setTextColor(
                    tvCouponDiscount,
                    this.color,
                    ImageLoader.getColor(mContext, R.color.white)
                )
                // The orange rounded shape is tinted with the emblem's bgColor, or with white when
                // bgColor cannot be used.
                ImageLoader.applyTintedBackground(
                    Logger.getDrawable(R.drawable.shape_rectangle_filled_orange_r2, mContext),
                    llCouponDiscount,
                    this.bgColor,
                    ImageLoader.getColor(mContext, R.color.white)
                )
            }

            // The purchase button exists only when the card has a cta, and its label and colours
            // come from that cta.
            tvPurchaseCourse.visibility =
                toVisibleOrGone(item?.cta != null)

            item?.cta?.run {
                tvPurchaseCourse.text = this.text

                ImageLoader.setTextColor(
                    tvPurchaseCourse,
                    this.color,
                    ImageLoader.getColor(mContext, R.color.white)
                )
                ImageLoader.applyTintedBackground(
                    Logger.getDrawable(R.drawable.shape_rectangle_filled_primary_r8, mContext),
                    tvPurchaseCourse,
                    this.bgColor,
                    ImageLoader.getColor(mContext, R.color.colorPrimary)
                )
            }


            // emblem3, emblem4 and emblem5 feed the discounted price, the original price and the
            // discount text, and each view is hidden when its emblem is absent.
            tvDiscPrice.visibility =
                toVisibleOrGone(item?.emblem3 != null)

            item?.emblem3?.run {
                tvDiscPrice.text = this.text

                ImageLoader.setTextColor(
                    tvDiscPrice,
                    this.color,
                    ImageLoader.getColor(mContext, R.color.colorPrimaryText)
                )
            }

            tvPrice.visibility =
                toVisibleOrGone(item?.emblem4 != null)

            item?.emblem4?.run {
                // Strike-through is applied or removed according to the emblem's isTextStrike
                // flag, so the original price can show as crossed out.
                PriceStyler.setStrikeThrough(this.isTextStrike.isYes(), tvPrice)
                tvPrice.text = this.text

                ImageLoader.setTextColor(
                    tvPrice,
                    this.color,
                    ImageLoader.getColor(mContext, R.color.colorSecondaryText)
                )
            }

            tvDiscount.visibility =
                toVisibleOrGone(item?.emblem5 != null)

            item?.emblem5?.run {
                tvDiscount.text = this.text

                ImageLoader.setTextColor(
                    tvDiscount,
                    this.color,
                    ImageLoader.getColor(mContext, R.color.colorSecondaryText)
                )

                // Unlike the other emblems, the discount background is tinted only when a bgColor
                // is given, and otherwise the layout's own background stays.
                if (this.bgColor.isNotEmpty()) {
                    ImageLoader.applyTintedBackground(
                        Logger.getDrawable(
                            R.drawable.shape_rectangle_filled_mild_green_r2,
                            mContext
                        ),
                        tvDiscount,
                        this.bgColor,
                        ImageLoader.getColor(mContext, R.color.color_6FBA00)
                    )
                }
            }

            // Elvis binds tighter than the comparison, so a null tag list gives -1 and fails the
            // test, an empty list gives 0 and also fails, and two tags give 2 and pass. When the
            // test fails, rv_tags gets no adapter.
            if (item?.tagsArray?.size ?: -1 > 0) {
                rvTags.apply {
                    layoutManager =
                        LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
                    adapter = TagsAdapter(
                        item?.tagsArray,
                        Constants.HomeCardType.PURCHASE_COURSE_DESIGN_CARD_NEW.value
                    )
                }
            }

            // The whole page is the click target.
            setOnClickListener {
                onCardClick(item, position)
            }
        }

        // The view must be added to the container before it is returned, and destroyItem removes it again.
        collection.addView(view)

        return view
    }




    /**
     * Runs three steps in order: analytics inside try/catch, then deeplink navigation, then the
     * adapter callback, so a failure in analytics still lets the other two steps run.
     */
    private fun onCardClick(item: CardResponseModel?, position: Int) {
        try {
            var properties: HashMap<String, Any> = HashMap()
            item?.heading?.let { properties["heading"] = it }
            item?.subHeading?.let { properties["sub_heading"] = it }
            item?.imageUrl?.let { properties["image_url"] = it }
            item?.text?.let { properties["text"] = it }
            // The event passes null for the cta argument and sends only the deeplink, using the
            // "info_4_card" label together with the constructor's cardType and sourceName.
            Analytics.trackCardClick(
                mContext,
                position,
                cardType,
                "info_4_card",
                null,
                item?.cta?.deeplink,
                null,
                item?.title,
                sourceName,
                properties
            )
        } catch (e: Exception) {
            Logger.logError(e)
        }
        item?.cta?.deeplink?.let {
            DeeplinkNavigator.navigate(mContext, it, null)
        }
        // The callback runs even when the card has no deeplink, and it receives sourceId, which
        // falls back to the card type name when unset.
        adapterCallback.onCardClicked(sourceId, Constants.HomeCardType.PURCHASE_COURSE_DESIGN_CARD_NEW.name)
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        // Mirrors instantiateItem, which added the same view to the container.
        collection.removeView(view as View)
    }
}
