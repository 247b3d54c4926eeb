/*
 * Renders a share card from a ShareCardModel and opens the deeplink of the model's first emblem
 * when its "change" row is tapped. The click listener is attached once in init. At tap time it
 * looks up the model through the companion function using the holder's current adapter position,
 * so it always acts on whatever item the holder is bound to. bind fills the title and headings and
 * shows the change row only when that emblem has text.
 */
package app.wellenia.holders

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import cards.BaseCardViewHolder
import co.classplus.app.data.model.wellenia.ShareCard.ShareCardModel
import co.classplus.app.data.model.wellenia.cards.WelleNiaModel
import co.jarvis.seth.R
import java.util.ArrayList

class ShareCardViewHolder(
    itemView: View,
    viewType: Int,
    mContext: Context,
    optionsList: ArrayList<WelleNiaModel>
) : BaseCardViewHolder(itemView, viewType, mContext) {

    companion object {
        fun openEmblemDeeplink(
            optionsList: ArrayList<WelleNiaModel>,
            holder: ShareCardViewHolder,
            mContext: Context,
            view: View
        ) {
            // getOrNull returns null for NO_POSITION (-1) or an index past the end of the list, so
            // the tap then does nothing.
            val model = optionsList.getOrNull(holder.absoluteAdapterPosition)?.data?.data as ShareCardModel?
            if (model != null) {
                // Nothing happens unless both the emblem and its deeplink are present.
                model.emblem1?.let {
                    it.deeplink?.let { it1 ->
                        DeeplinkNavigator.navigate(mContext, it1)
                    }
                }
            }
        }
    }
    init {
        itemView.findViewById<View>(R.id.ll_change).setOnClickListener { view ->
            openEmblemDeeplink(optionsList, this, mContext, view)
        }
    }

    override fun bind(option: WelleNiaModel) {
        // When the payload is null, every text below is set to null and the change row is hidden.
        val model = option.data?.data as ShareCardModel?

        setTitle(model?.title)
        setViewAll(model?.viewAll)
        headingView?.text = model?.heading
        subHeadingView?.text = model?.subHeading

        val llChange = itemView.findViewById<LinearLayout>(R.id.ll_change)
        val tvChange = itemView.findViewById<TextView>(R.id.tv_change)

        ImageLoader.loadImage(itemView.findViewById<ImageView>(R.id.iv_heading), model?.imageUrl, null)


        // isEmpty is true both for null and for an empty string, so a missing emblem or a missing
        // text hides the row.
        if(!TextUtils.isEmpty(model?.emblem1?.text)) {
            llChange.visibility = View.VISIBLE
            tvChange.text = model?.emblem1?.text
            // The emblem's own color is passed first, with a fixed default color as the second
            // argument.
            ImageLoader.setTextColor(tvChange, model?.emblem1?.color, "#009AE0")
        } else {
            llChange.visibility = View.GONE
        }
    }
}
