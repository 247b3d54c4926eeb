/*
 * Keeps the games card's heading, subheading and Play button in step with the infinite picker.
 * Each time scrolling settles, the game at the picker's real position fills the texts, and an
 * empty text hides its view. The Play click listener is replaced on every settle, so it opens the
 * current game's deeplink through the holder's context.
 */
package app.wellenia.holders

import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cards.GamesListAdapter
import app.enums.DeeplinkNavigator
import co.classplus.app.data.model.wellenia.gamesListing.GamesModel
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter

/** When the games picker comes to rest, the game in the middle gives its title, description and Play button. */
class GamesScrollListener(
    private val item: GamesModel?,
    private val adapter: InfiniteScrollAdapter<GamesListAdapter.GamesViewHolder>,
    private val gamesHeading: TextView,
    private val gamesSubHeading: TextView,
    private val tvPlay: TextView,
    private val llPlay: FrameLayout,
    private val holder: GamesCarouselViewHolder
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
        // realCurrentPosition maps the infinite adapter's position back into the contents list. A
        // missing model or an out-of-range index leaves the views as they were.
        val game = item?.contents?.getOrNull(adapter.realCurrentPosition) ?: return
        gamesHeading.text = game.title
        gamesHeading.visibility = if (TextUtils.isEmpty(game.title)) View.GONE else View.VISIBLE
        gamesSubHeading.text = game.description
        gamesSubHeading.visibility = if (TextUtils.isEmpty(game.description)) View.GONE else View.VISIBLE
        tvPlay.text = game.cta?.text
        llPlay.visibility = if (TextUtils.isEmpty(game.cta?.text)) View.GONE else View.VISIBLE
        llPlay.setOnClickListener {
            game.cta?.deeplink?.let { DeeplinkNavigator.navigate(holder.hostContext(), it, null) }
        }
    }
}
