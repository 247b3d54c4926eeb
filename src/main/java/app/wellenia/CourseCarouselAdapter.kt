/*
 * Shows one card per entry, and a null list counts as zero cards. Every holder gets the same
 * callback and cache key.
 */
package app.wellenia

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.wellenia.holders.CourseCarouselViewHolder
import callbacks.AdapterCallback
import co.classplus.app.data.model.wellenia.CardResponseModel
import co.jarvis.seth.databinding.CardBinding

/** The course cards of a course image carousel, one CourseCarouselViewHolder each. */
class CourseCarouselAdapter(
    private val cards: ArrayList<CardResponseModel>?,
    private val callback: AdapterCallback,
    private val cacheKey: String?
) : RecyclerView.Adapter<CourseCarouselViewHolder>() {

    override fun getItemCount(): Int = cards?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CourseCarouselViewHolder(CardBinding.inflate(LayoutInflater.from(parent.context), parent, false), callback, cacheKey)

    override fun onBindViewHolder(holder: CourseCarouselViewHolder, position: Int) {
        // Binds nothing when the entry at that position is null.
        cards?.get(position)?.let { holder.bindCard(it) }
    }
}
