/*
 * Binds one course card model into a card layout for a RecyclerView and handles taps on it.
 * bindCard fills the heading and image first. It then handles each optional part in turn: emblem,
 * cta, emblem2 through emblem4, emblem1 and the tags. Each part is shown or hidden according to
 * whether the card has it. A tap records an analytics event with the holder's cacheKey, opens the
 * cta deeplink if there is one and reports the click to the adapter callback with the resolved
 * source key. The source key is kept in the holder and read only when a tap happens, so
 * setSourceKey may be called before or after bindCard.
 */
package app.wellenia.holders

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import app.cards.TagsAdapter
import co.jarvis.seth.databinding.CardBinding
import callbacks.AdapterCallback
import app.enums.Constants
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger
import app.enums.PriceStyler
import utils.isNotEmpty
import utils.isYes
import utils.toVisibleOrGone
import utils.toVisibleOrInvisible
import co.classplus.app.data.model.wellenia.CardResponseModel
import co.jarvis.seth.R

class CourseCarouselViewHolder(
    val binding: CardBinding,
    private val adapterCallback: AdapterCallback,
    private val cacheKey: String?
) : RecyclerView.ViewHolder(
    binding.root
) {

    /**
     * Null until setSourceKey is called; resolveSourceKey treats null and an empty string alike.
     */
    private var sourceKey: String? = null

    fun bindCard(card: CardResponseModel) {

        binding.tvHeading.text = card.heading
        ImageLoader.loadImage(
            binding.ivCourse,
            card.imageUrl,
            R.drawable.course_placeholder
        )

        // Visibility is set before the null check on every bind, so a view recycled from another
        // card hides the parts this card lacks.
        binding.layoutEmblem.visibility = toVisibleOrInvisible(
            card.emblem != null
        )
        card.emblem?.let { emblem ->
            binding.tvEmblem.text = emblem.text
            ImageLoader.setTextColor(
                binding.tvEmblem,
                emblem.color,
                ImageLoader.getColor(
                    binding.root.context, R.color.white
                )
            )

            // The icon's visibility and its load use the same check, so an empty icon hides the
            // view and nothing is loaded.
            binding.ivEmblemIcon.visibility = toVisibleOrGone(isNotEmpty(emblem.icon))
            if (isNotEmpty(emblem.icon)) {
                ImageLoader.loadImage(
                    binding.ivEmblemIcon,
                    emblem.icon,
                    R.drawable.shape_rectangle_gray_outline_white_filled_r4
                )
            }

            // The text is assigned even when empty, because the visibility call above already
            // hides the view in that case.
            binding.tvEmblemValue.visibility = toVisibleOrGone(isNotEmpty(emblem.value))
            binding.tvEmblemValue.text = emblem.value
            ImageLoader.applyTintedBackground(
                Logger.getDrawable(
                    R.drawable.shape_rectangle_gray_outline_white_filled_r4,
                    binding.root.context
                ),
                binding.layoutEmblem,
                emblem.bgColor,
                ImageLoader.getColor(
                    binding.root.context, R.color.white
                )
            )
        }

        // The same pattern as the emblem: the visibility comes from the cta's presence, and text
        // and colors are set only when it exists.
        binding.tvCta.visibility = toVisibleOrInvisible(card.cta != null)

        card.cta?.let { cta ->
            binding.tvCta.text = cta.text
            ImageLoader.setTextColor(
                binding.tvCta,
                cta.color,
                ImageLoader.getColor(
                    binding.root.context,
                    R.color.white
                )
            )
            ImageLoader.applyTintedBackground(
                Logger.getDrawable(
                    R.drawable.shape_rectangle_filled_primary_r8,
                    binding.root.context
                ),
                binding.tvCta,
                cta.bgColor,
                ImageLoader.getColor(
                    binding.root.context,
                    R.color.colorPrimary
                )
            )
        }

        binding.tvEmblem2.visibility = toVisibleOrInvisible(
            card.emblem2 != null
        )
        card.emblem2?.let { emblem2 ->
            binding.tvEmblem2.text = emblem2.text
            ImageLoader.setTextColor(
                binding.tvEmblem2,
                emblem2.color,
                ImageLoader.getColor(
                    binding.root.context,
                    R.color.colorPrimaryText
                )
            )
        }

        binding.tvPrice.visibility = toVisibleOrInvisible(
            card.emblem3 != null
        )
        // Strike-through is set with true or false from isTextStrike on each bind, so the price
        // view is styled again every time a card is bound.
        card.emblem3?.let { emblem3 ->
            PriceStyler.setStrikeThrough(
                isYes(emblem3.isTextStrike), binding.tvPrice
            )
            binding.tvPrice.text = emblem3.text
            ImageLoader.setTextColor(
                binding.tvPrice,
                emblem3.color,
                ImageLoader.getColor(
                    binding.root.context,
                    R.color.colorSecondaryText
                )
            )
        }

        binding.tvEmblem4.visibility = toVisibleOrInvisible(card.emblem4 != null)

        card.emblem4?.let { emblem4 ->
            binding.tvEmblem4.text = emblem4.text
            ImageLoader.setTextColor(
                binding.tvEmblem4,
                emblem4.color,
                ImageLoader.getColor(
                    binding.root.context,
                    R.color.colorSecondaryText
                )
            )

            // Without a background color the view has none, as the layout gives it.
            if (isNotEmpty(emblem4.bgColor)) {
                ImageLoader.applyTintedBackground(
                    Logger.getDrawable(
                        R.drawable.shape_rectangle_filled_mild_green_r2,
                        binding.root.context
                    ),
                    binding.tvEmblem4, emblem4.bgColor,
                    ImageLoader.getColor(
                        binding.root.context,
                        R.color.color_6FBA00
                    )
                )
            } else binding.tvEmblem4.background = null
        }

        // This visibility covers the whole emblem1 layout, while the icon below is loaded on its
        // own check.
        binding.layoutEmblem1.visibility = toVisibleOrInvisible(card.emblem1 != null)
        card.emblem1?.let { emblem1 ->
            binding.tvEmblem1.text = emblem1.text
            ImageLoader.setTextColor(
                binding.tvEmblem1,
                emblem1.color,
                ImageLoader.getColor(
                    binding.root.context, R.color.color_FC7C49
                )
            )
        }
        // The icon loads only when both emblem1 and its icon are non-null, and null is passed as
        // the placeholder.
        card.emblem1?.icon?.let { icon ->
            ImageLoader.loadImage(
                binding.ivEmblem1Icon,
                icon,
                null
            )
        }

        val tagsArray = card.tagsArray
        // Tags are set only when present; an empty or null list clears a recycled view's tags.
        if (tagsArray != null && tagsArray.size > 0) {
            // A new horizontal layout manager and a new tags adapter are built on each bind for
            // this card's tags.
            binding.rvTags.layoutManager = LinearLayoutManager(binding.root.context, RecyclerView.HORIZONTAL, false)
            binding.rvTags.adapter = TagsAdapter(card.tagsArray, Constants.HomeCardType.COURSE_IMAGE_CAROUSEL_V2.value)
        } else binding.rvTags.adapter = null

        // The listener is replaced on every bind and captures this card, so a tap acts on the
        // model bound most recently.
        binding.root.setOnClickListener {
            // Tracking runs inside try, so a failure there is only logged and the deeplink and
            // callback below still run.
            try {
                val analyticProps = HashMap<String, Any>()
                // Only a non-null heading and sub heading go into the properties; when both are
                // null the map is sent empty.
                card.heading?.let { analyticProps.put("heading", it) }
                card.subHeading?.let { analyticProps.put("sub_heading", it) }
                // absoluteAdapterPosition is read when the tap happens, not when the card is
                // bound.
                Analytics.track(
                    binding.root.context,
                    -1,
                    absoluteAdapterPosition,
                    "course_image_carousel_v2_card",
                    card.cta,
                    card.cta?.deeplink,
                    null,
                    card.title,
                    cacheKey,
                    analyticProps
                )
            } catch (e: Exception) {
                Logger.logError(e)
            }


            // Navigation runs before the adapter callback, and the callback runs even when the
            // card has no cta or deeplink.
            card.cta?.deeplink?.let { deeplink ->
                DeeplinkNavigator.navigate(binding.root.context, deeplink, null)
            }
            adapterCallback.onCardClicked(
                resolveSourceKey(), Constants.HomeCardType.COURSE_IMAGE_CAROUSEL_V2.name
            )
        }
    }

    // Falls back to the card type name when no source key has been set
    fun resolveSourceKey(): String {
        // Example: a null or empty key returns the card type's name, while any other key, even one
        // of only spaces, is returned unchanged.
        return sourceKey?.takeIf { it.length != 0 }
            ?: Constants.HomeCardType.COURSE_IMAGE_CAROUSEL_V2.name
    }

    /**
     * Only stores the key; nothing is redrawn, since the key is read when a tap happens.
     */
    fun setSourceKey(key: String?) {
        this.sourceKey = key
    }


}
