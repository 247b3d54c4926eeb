/*
 * Feeds a RecyclerView from a list of game entries. onCreateViewHolder inflates a GamesItemBinding
 * row and wraps it in a GamesViewHolder, and onBindViewHolder takes the entry at the bound
 * position and loads its icon into that holder's ImageView.
 */
package app.cards

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.wellenia.gamesListing.GamesModel
import co.jarvis.seth.R
import co.jarvis.seth.databinding.GamesItemBinding
import app.enums.ImageLoader

class GamesListAdapter(
    private val context: Context,
    private val games: ArrayList<GamesModel.GamesData>
) :
    RecyclerView.Adapter<GamesListAdapter.GamesViewHolder>() {
    private var title: String? = null

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    override fun getItemCount(): Int {
        return games.size
    }

    override fun onBindViewHolder(holder: GamesViewHolder, position: Int) {
        val game = games[position]
        // Only the icon is bound, and R.drawable.ic_dummy_bkg is passed to ImageLoader.loadImage
        // as the fallback image.
        ImageLoader.loadImage(holder.icon, game.icon, R.drawable.ic_dummy_bkg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GamesViewHolder {
        val binding = GamesItemBinding.inflate(inflater, parent, false)

        return GamesViewHolder(binding)
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    class GamesViewHolder(private val binding: GamesItemBinding) : RecyclerView.ViewHolder(
        binding.root
    ) {
        /**
         * Exposes the binding's ivIcon view through a JVM getter named getIcon.
         */
        @get:JvmName("getIcon")
        val icon: ImageView = binding.ivIcon
    }
}
