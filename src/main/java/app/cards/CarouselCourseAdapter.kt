/*
 * Binds carousel course cards into rows inflated from `item_featured_courses_new`, looking each
 * child view up once per holder. Each bind sets the heading, the thumbnail, an optional centre
 * icon and heading icon, an optional left tag label, and three emblem slots through `bindEmblem`.
 * Three targets take clicks: the whole card, the third emblem's container and the heading icon.
 * Each resolves its item at click time from `absoluteAdapterPosition`. The third-emblem click
 * writes a click source, built from `pageSource` and `cacheKey`, onto that emblem's deeplink
 * before navigating.
 */
package app.cards

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.classplus.app.data.model.wellenia.EmblemModel
import co.classplus.app.data.model.wellenia.carouselFeaturedNew.CarouselCardItemNew
import co.jarvis.seth.R

import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger

class CarouselCourseAdapter(
    private val context: Context,
    private val cards: ArrayList<CarouselCardItemNew>?,
    private val cacheKey: String,
    private val pageSource: String?
) : RecyclerView.Adapter<CarouselCourseAdapter.CarouselViewHolder>() {

    /**
     * The inflater is created once from the constructor's context and reused for every row.
     */
    private val inflater = LayoutInflater.from(context)
    var clickSource: String? = null

    override fun getItemCount(): Int = cards?.size ?: 0

    override fun onBindViewHolder(holder: CarouselViewHolder, position: Int) {
        val item = cards?.get(position)

        // A null item gives an empty heading, so a recycled row does not keep the previous card's
        // text.
        holder.heading.text = item?.heading ?: ""

        ImageLoader.loadImage(holder.thumbnail, item?.imgUrl, R.drawable.course_placeholder)
        // `== true` treats a null item and a null or empty icon URL alike as absent. Both branches
        // set visibility, so recycled rows reset.
        if (item?.iconUrl?.isNotEmpty() == true) {
            holder.centerThumb.visibility = View.VISIBLE
            ImageLoader.loadImage(holder.centerThumb, item.iconUrl, null)
        } else {
            holder.centerThumb.visibility = View.GONE
        }
        if (item?.headingIconUrl?.isNotEmpty() == true) {
            holder.titleIcon.visibility = View.VISIBLE
            ImageLoader.loadImage(holder.titleIcon, item.headingIconUrl, null)
        } else {
            holder.titleIcon.visibility = View.GONE
        }

        // The label shows only when both the tag and its heading are non-null. Each missing case
        // falls into a separate `run` that hides the container.
        item?.tag?.apply {
            this.heading?.let {
                val bgDrawable = Logger.getDrawable(R.drawable.bg_left_label_triangle, context)
                // The triangle and the label background both fall back to `#FF5454`, so a missing
                // colour still leaves them matching.
                ImageLoader.applyTintedBackground(
                    bgDrawable,
                    holder.leftLabelTriangle,
                    bgTriangleColor,
                    "#FF5454"
                )
                holder.leftLabelContainer.visibility = View.VISIBLE
                // Inside `apply`, `heading` resolves to the tag's heading, not the item's heading.
                holder.leftLabel.text = heading
                // The label text colour falls back to white.
                ImageLoader.setTextColor(holder.leftLabel, color, "#ffffff")
                ImageLoader.setBackgroundColor(holder.leftLabel, bgColor, "#FF5454")
            } ?: run {
                holder.leftLabelContainer.visibility = View.GONE
            }
        } ?: run {
            holder.leftLabelContainer.visibility = View.GONE
        }

        // bind emblems
        bindEmblem(
            model = item?.emblem1,
            iv = holder.label1Icon,
            tv = holder.label1Text,
            ll = holder.labelContainer1
        )
        bindEmblem(
            model = item?.emblem2,
            iv = holder.label2Icon,
            tv = holder.label2Text,
            ll = holder.labelContainer2
        )
        bindEmblem(
            model = item?.emblem3,
            iv = holder.label3Icon,
            tv = holder.label3Text,
            ll = holder.labelContainer3
        )

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselViewHolder {
        val root = inflater.inflate(R.layout.item_featured_courses_new, parent, false)
        return CarouselViewHolder(root)
    }

    inner class CarouselViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val heading: TextView = item.findViewById(R.id.tv_heading)
        val leftLabel: TextView = item.findViewById(R.id.tv_left_label)
        val leftLabelTriangle: ImageView = item.findViewById(R.id.iv_left_label_triangle)
        val leftLabelContainer: LinearLayout = item.findViewById(R.id.ll_left_label)
        val thumbnail: ImageView = item.findViewById(R.id.iv_thumbnail)
        val titleIcon: ImageView = item.findViewById(R.id.iv_title_icon)

        var centerThumb: ImageView = item.findViewById(R.id.iv_center_thumb)

        val labelContainer1: LinearLayout = item.findViewById(R.id.ll_label_container1)
        val label1Icon: ImageView = item.findViewById(R.id.iv_label_1)
        val label1Text: TextView = item.findViewById(R.id.tv_label_1)

        val labelContainer2: LinearLayout = item.findViewById(R.id.ll_label_container2)
        val label2Icon: ImageView = item.findViewById(R.id.iv_label_2)
        val label2Text: TextView = item.findViewById(R.id.tv_label_2)

        val labelContainer3: LinearLayout = item.findViewById(R.id.ll_label_container3)
        val label3Icon: ImageView = item.findViewById(R.id.iv_label_3)
        val label3Text: TextView = item.findViewById(R.id.tv_label_3)

        init {
            item.setOnClickListener { onCardClick(this@CarouselCourseAdapter, this@CarouselViewHolder, it) }
            // Only the third emblem container gets a listener. Emblems 1 and 2 take no clicks of
            // their own here.
            labelContainer3.setOnClickListener { onEmblem3Click(this@CarouselCourseAdapter, this@CarouselViewHolder, it) }
            titleIcon.setOnClickListener { onHeadingIconClick(this@CarouselCourseAdapter, this@CarouselViewHolder, it) }
        }

        private fun onCardClick(adapter: CarouselCourseAdapter, holder: CarouselViewHolder, view: View) {
                // absoluteAdapterPosition can be NO_POSITION (-1) while the holder is being
                // removed or rebound: that row opens nothing.
                adapter.cards?.getOrNull(holder.absoluteAdapterPosition)?.deeplink?.let {
                    DeeplinkNavigator.navigate(adapter.context, it, null)
                }
            }


        private fun onEmblem3Click(adapter: CarouselCourseAdapter, holder: CarouselViewHolder, view: View) {
                // `getOrNull` returns null for `NO_POSITION` (-1) or a stale index, so nothing
                // opens.
                adapter.cards?.getOrNull(holder.absoluteAdapterPosition)?.emblem3?.deeplink?.apply {
                    // The receiver of `apply` is the deeplink, so this sets the deeplink's
                    // `clickSource`, not the adapter's. The value is written into the shared item
                    // model on every click.
                    this.clickSource = ImageLoader.buildClickSource(adapter.pageSource, adapter.cacheKey)
                    DeeplinkNavigator.navigate(adapter.context, this)
                }

            }

        /**
         * Unlike the emblem-3 click, this one sets no click source before navigating.
         */
        private fun onHeadingIconClick(adapter: CarouselCourseAdapter, holder: CarouselViewHolder, view: View) {
                adapter.cards?.getOrNull(holder.absoluteAdapterPosition)?.headingIconDeeplink?.let {
                    DeeplinkNavigator.navigate(adapter.context, it)
                }
            }
    }

    /**
     * A null model hides the whole container. Otherwise text and icon are toggled separately, so
     * the container can show text only, an icon only, or stay visible with both hidden when both
     * are blank.
     */
    fun bindEmblem(model: EmblemModel?, iv: ImageView, tv: TextView, ll: LinearLayout) {
        if (model != null) {
            ll.visibility = View.VISIBLE
            if(!TextUtils.isEmpty(model.text ?: "")) {
                tv.visibility = View.VISIBLE
                tv.text = model.text
                // The text colour falls back to `#333333`.
                ImageLoader.setTextColor(tv, model.color, "#333333")

                // The container background is tinted only when there is text; an icon-only emblem
                // keeps its current background. A missing or unreadable bgColor tints it white.
                ImageLoader.tintDrawable(ll.background, ImageLoader.parseColor(model.bgColor, Color.WHITE))
            }else {
                tv.visibility = View.GONE
            }
            if(!TextUtils.isEmpty(model.icon ?: "")) {
                iv.visibility = View.VISIBLE
                // No placeholder is passed for the emblem icon.
                ImageLoader.loadImage(iv, model.icon, null)
            }else {
                iv.visibility = View.GONE
            }
        } else {
            ll.visibility = View.GONE
        }
    }
}
