/*
 * Shows each tag's text in an item_tag TextView. The tag's own colours go to ImageLoader along
 * with #333333 and color_FAFAFA. cardType is not read here.
 */
package app.cards

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.enums.ImageLoader
import co.classplus.app.data.model.wellenia.TagModel
import co.jarvis.seth.R

/** The tag chips under a course card, each in its own colours. */
class TagsAdapter(private val tags: ArrayList<TagModel>?, val cardType: Int) : RecyclerView.Adapter<TagsAdapter.TagViewHolder>() {

    /**
     * onCreateViewHolder casts item_tag's root to TextView, so any other root type throws
     * ClassCastException.
     */
    class TagViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * A null list gives no chips.
     */
    override fun getItemCount(): Int = tags?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder =
        TagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tag, parent, false) as TextView)

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val tag = tags?.get(position)
        holder.text.text = tag?.text
        ImageLoader.setTextColor(holder.text, tag?.color, "#333333")
        ImageLoader.setBackgroundColor(holder.text, tag?.bgColor, ImageLoader.getColor(holder.text.context, R.color.color_FAFAFA))
    }
}
