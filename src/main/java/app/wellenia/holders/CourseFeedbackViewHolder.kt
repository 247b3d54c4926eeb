/*
 * Renders a course-feedback card and handles one tap on its call-to-action (CTA). bind reads a
 * CourseFeedbackModel nested in the WelleNiaModel, fills the card's text and images, and tints the
 * CTA by the model's selectedValue flag. onClick looks up the same model in the shared optionsList
 * at the holder's current adapter position. It sets the flag, reports the model through
 * updateCourseFeedbackModel, sends an analytics event and then opens the CTA deeplink. The flag is
 * set on the model held in the list, so later binds show the selected tint and later taps do
 * nothing.
 */
package app.wellenia.holders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger
import cards.BaseCardViewHolder
import co.classplus.app.data.model.wellenia.cards.WelleNiaModel
import co.classplus.app.data.model.wellenia.coursefeedback.CourseFeedbackModel
import co.jarvis.seth.R
import com.google.gson.JsonObject
import java.util.ArrayList

class CourseFeedbackViewHolder(
    itemView: View,
    viewType: Int,
    mContext: Context,
    val optionsList: ArrayList<WelleNiaModel>,
    val updateCourseFeedbackModel: (Int, CourseFeedbackModel) -> Unit
) : BaseCardViewHolder(itemView, viewType, mContext), View.OnClickListener  {
    init {
        // If the layout has no CTA container, ctaLayout is null and taps on the card are never
        // handled.
        ctaLayout?.setOnClickListener(this)
    }

    override fun bind(option: WelleNiaModel) {
        // The safe cast gives null for any other payload type, and bind then leaves every view as
        // it was.
        val model = option.data?.data as? CourseFeedbackModel
        if (model != null) {
            setTitle(model.title)
            setViewAll(model.viewAll)
            headingView?.text = model.heading
            subHeadingView?.text = model.subHeading
            heading1View?.text = model.heading1
            ImageLoader.loadImage(imageView, model.imageUrl, null)

            ImageLoader.loadImage(ctaIconView, model.cta?.icon, null)
            ctaTextView?.text = model.cta?.text
            // One fixed text and icon color pair marks a selected CTA, and another marks an
            // unselected one.
            if (model.selectedValue) {
                ImageLoader.setTextColor(ctaTextView!!, "#008DEA", "#008DEA")
                ImageLoader.setIconTint(ctaIconView!!, "#008DEA", "#008DEA")
            } else {
                ImageLoader.setTextColor(ctaTextView!!, "#999999", "#999999")
                ImageLoader.setIconTint(ctaIconView!!, "#999999", "#999999")
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Only taps on the CTA container are acted on, and other view ids fall through.
            R.id.ll_cta -> {
                // The position is NO_POSITION while the item is being removed or is waiting for
                // layout, and indexing the list with it would fail.
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return
                val model = optionsList[absoluteAdapterPosition].data?.data as? CourseFeedbackModel
                // This guard makes the tap take effect once: after selectedValue becomes true, the
                // same card ignores further taps.
                if (model != null && !model.selectedValue) {
                    model.selectedValue = true
                    // The callback gets the same model instance that was just changed, together
                    // with its position.
                    updateCourseFeedbackModel(absoluteAdapterPosition, model)
                    // Any exception while building or sending the analytics event is only logged,
                    // so navigation below still runs.
                    try {
                        val properties = hashMapOf<String, Any>()
                        // Only fields that are not null are added, so the properties map may be
                        // empty.
                        model.heading?.let { properties["heading"] = it }
                        model.subHeading?.let { properties["sub_heading"] = it }
                        model.imageUrl?.let { properties["image_url"] = it }
                        Analytics.track(context = context,
                            cardId = -1,
                            position = absoluteAdapterPosition,
                            event = "feedback_content_rating_card",
                            cta = model.cta,
                            deeplink = model.cta?.deeplink,
                            text = null,
                            title = model.title,
                            cacheKey = optionsList[absoluteAdapterPosition].cacheKey,
                            props = properties)
                    } catch (e: Exception) {
                        Logger.warn(e)
                    }

                    model.cta?.deeplink?.let {
                        // This replaces any earlier variables on the deeplink object with a single
                        // "value" flag set to true, before navigating.
                        it.variables = JsonObject().apply {
                            addProperty("value", true)
                        }
                        DeeplinkNavigator.navigate(context, it, null)
                    }
                }
            }
        }
    }
}
