/*
 * Binds a nullable list of course card models into rows built from a view binding. Each row shows
 * a heading, a rounded thumbnail, optional emblems in slots 1, 3, 4 and 5, and a horizontal tag
 * list. A click first reports to the callback, passing `source` or the card type name, and then
 * opens the clicked card's deeplink through `DeeplinkNavigator`. A null list gives zero rows.
 */
package app.cards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.classplus.app.data.model.wellenia.CardResponseModel
import co.jarvis.seth.R

import callbacks.AdapterCallback

import java.util.ArrayList

import app.enums.Constants
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger
import app.enums.PriceStyler

import co.jarvis.seth.databinding.CardItemBinding

import resources.ResourceUtils

import utils.isNotEmpty
import utils.isYes
import utils.toVisibleOrGone
import utils.toVisibleOrInvisible

class CardListAdapter(
    private val context: Context,
    private val cards: ArrayList<CardResponseModel>?,
    private val callback: AdapterCallback
) : RecyclerView.Adapter<CardListAdapter.CardViewHolder>() {

    /**
     * This is read at click time, not at bind time, so setting it after rows are bound still
     * changes what later clicks report.
     */
    var source: String? = null

    // Falls back to the card type name when no source has been set
    fun getSourceOrDefault(): String {
        // The mutable property is copied to a local so that `isNullOrEmpty` can smart-cast it to
        // non-null for the else branch.
        val current = source
        return if (current.isNullOrEmpty()) Constants.HomeCardType.RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW.name else current
    }

    inner class CardViewHolder(val binding: CardItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            // The listener is attached once per holder. The card is looked up by position on each
            // click, so a recycled holder opens the card it currently shows.
            binding.root.setOnClickListener { onItemClick(this@CardListAdapter, this@CardViewHolder, it) }
        }

        private fun onItemClick(adapter: CardListAdapter, holder: CardViewHolder, view: View) {
                // The callback runs before the position and deeplink checks, so it is reported
                // even when no deeplink opens, for example for a card with a null deeplink.
                adapter.callback.onCardClicked(adapter.getSourceOrDefault(), Constants.HomeCardType.RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW.name)
                // absoluteAdapterPosition can be NO_POSITION (-1) during removal: that row opens nothing.
                adapter.cards?.getOrNull(holder.absoluteAdapterPosition)?.deeplink?.let {
                    DeeplinkNavigator.navigate(adapter.context, it, null)
                }
            }

        fun bind(data: CardResponseModel?) = with(binding) {
            tvHeading.text = data?.heading
            ImageLoader.loadRoundedImage(
                ivThumbnail, data?.imageUrl,
                ResourceUtils.getDrawable(itemView.context, R.drawable.course_placeholder)
                , 4f
            )
            // Every emblem slot sets its visibility before filling itself, so a recycled row hides
            // a slot whose emblem is null on the new card.
            llEmblem1.visibility = toVisibleOrGone(data?.emblem1 != null)
            data?.emblem1?.apply {
                tvEmblem1.text = text
                ivEmblem1.visibility = toVisibleOrGone(icon?.isNotEmpty())
                ImageLoader.loadImage(ivEmblem1, icon, R.drawable.ic_list)
                // White is passed as the fallback text colour for the `color` field of emblem 1.
                ImageLoader.setTextColor(tvEmblem1, color, ImageLoader.getColor(context, R.color.white))

                val bgDrawable =
                    Logger.getDrawable(R.drawable.shape_rectangle_filled_orange_r2, context)

                // The orange rectangle is tinted with `bgColor`, and `color_FC7C49` is passed as
                // the fallback.
                ImageLoader.applyTintedBackground(
                    bgDrawable,
                    llEmblem1,
                    bgColor,
                    ImageLoader.getColor(context, R.color.color_FC7C49)

                )
            }


            tvEmblem3.visibility = toVisibleOrGone(data?.emblem3 != null)
            data?.emblem3?.apply {
                tvEmblem3.text = text
                ImageLoader.setTextColor(tvEmblem3, color, ImageLoader.getColor(context, R.color.colorPrimaryText))
            }
            // Emblem 4 is shown as the price text, not in a separate emblem view.
            tvPrice.visibility = toVisibleOrGone(data?.emblem4 != null)
            data?.emblem4?.apply {
                tvPrice.text = text
                // The strike-through is set on every bind from `isTextStrike`, so a recycled price
                // row does not keep the previous card's strike-through.
                PriceStyler.setStrikeThrough(isTextStrike.isYes(), tvPrice)
                ImageLoader.setTextColor(tvPrice, color, ImageLoader.getColor(context, R.color.colorSecondaryText))
            }

            tvEmblem5.visibility = toVisibleOrGone(data?.emblem5 != null)
            data?.emblem5?.apply {
                tvEmblem5.text = text
                ImageLoader.setTextColor(tvEmblem5, color, ImageLoader.getColor(context, R.color.colorSecondaryText))
                // When bgColor is empty the badge has no background, as the layout gives it.
                if (bgColor.isNotEmpty()) {
                    ImageLoader.applyTintedBackground(
                        Logger.getDrawable(
                            R.drawable.shape_rectangle_filled_mild_green_r2,
                            context
                        ), tvEmblem5, bgColor,  ImageLoader.getColor(
                            context,
                            R.color.color_6FBA00
                        )
                    )
                } else tvEmblem5.background = null
            }

            // The tag list is replaced when the tags are non-empty, else cleared, so a recycled
            // row keeps no tags of the previous card.
            rvTags.adapter = null
            data?.tagsArray?.also {
                if (it.isNotEmpty()) {
                    // A new horizontal layout manager is built on each bind that has tags. Binds
                    // without tags leave the previous manager in place.
                    rvTags.layoutManager =
                        LinearLayoutManager(
                            context,
                            RecyclerView.HORIZONTAL,
                            false
                        )
                    rvTags.adapter = TagsAdapter(
                        data.tagsArray,
                        Constants.HomeCardType.RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW.value
                    )
                }
            }
            // The divider becomes invisible only on the last row, and its space is kept. For
            // example, with 5 cards the row at position 4 hides it. With a null list it stays
            // visible.
            viewDivider.visibility =
                toVisibleOrInvisible(!(cards != null && absoluteAdapterPosition == cards.size - 1))
        }
    }

    /**
     * A null list counts as empty, so no rows are created.
     */
    override fun getItemCount(): Int = cards?.size ?: 0

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        // `position` always falls below `getItemCount`, so `get` stays in range while the list
        // does not change between the count and the bind.
        holder.bind(cards?.get(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        // `attachToParent` is false because the RecyclerView adds the row to the parent itself.
        val binding = CardItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return CardViewHolder(binding)
    }
}
