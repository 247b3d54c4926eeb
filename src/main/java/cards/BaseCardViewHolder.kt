/*
 * Base of the home feed's card holders. It looks up the views that cards share once, at
 * construction, each null when the layout lacks it, and subclasses fill them in bind. The title is
 * hidden when it is null or empty, and "view all" is hidden when no CTA model is given. Every
 * setter uses safe calls, so a view missing from the layout is skipped.
 */
package cards

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.wellenia.CTAModel
import co.classplus.app.data.model.wellenia.cards.WelleNiaModel
import co.jarvis.seth.R
import utils.toVisibleOrGone

/**
 * A home feed card: the views that cards share (title, "view all", headings, image, call to action,
 * list), each looked up by its id and null where the card's layout has none.
 */
abstract class BaseCardViewHolder(itemView: View, val viewType: Int, val context: Context) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView? = itemView.findViewById(R.id.tv_title)
    private val viewAll: TextView? = itemView.findViewById(R.id.tv_view_all)
    private val list: RecyclerView? = itemView.findViewById(R.id.rv_items)
    val headingView: TextView? = itemView.findViewById(R.id.tv_heading)
    val subHeadingView: TextView? = itemView.findViewById(R.id.sub_heading)
    val heading1View: TextView? = itemView.findViewById(R.id.tv_heading1)
    val imageView: ImageView? = itemView.findViewById(R.id.iv_image)
    val ctaLayout: View? = itemView.findViewById(R.id.ll_cta)
    val ctaIconView: ImageView? = itemView.findViewById(R.id.iv_cta_icon)
    val ctaTextView: TextView? = itemView.findViewById(R.id.tv_cta)

    abstract fun bind(option: WelleNiaModel)

    fun setTitle(title: String?) {
        titleView?.text = title
        titleView?.visibility = toVisibleOrGone(!title.isNullOrEmpty())
    }

    fun setCardTitle(title: String?) = setTitle(title)

    fun setViewAll(model: CTAModel?) {
        viewAll?.text = model?.text
        // "View all" shows for any non-null model, even one whose text is null.
        viewAll?.visibility = toVisibleOrGone(model != null)
    }

    fun viewAllView(): View? = viewAll

    fun hostContext(): Context = context

    fun ctaView(): TextView? = ctaTextView

    fun recyclerView(): RecyclerView? = list

    /**
     * Horizontal and not reversed; carousel holders use this for their list unless a type needs a
     * vertical one.
     */
    fun createLayoutManager(context: Context): RecyclerView.LayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
}
