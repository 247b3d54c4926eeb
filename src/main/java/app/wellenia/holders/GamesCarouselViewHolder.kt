/*
 * Binds a games carousel card. The card shows a title, a view-all action, headings, and a looping
 * picker of game items with the current item's title, description and play button beneath it. bind
 * builds a new games adapter, wraps it for endless scrolling and gives the same wrapped adapter to
 * both the base card's list and the picker. A scroll listener receives the wrapped adapter, the
 * detail views and this holder. bind itself fills those detail views once from the item at the
 * current real position.
 */
package app.wellenia.holders

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cards.GamesListAdapter
import cards.BaseCardViewHolder
import app.enums.DeeplinkNavigator
import co.classplus.app.data.model.wellenia.cards.WelleNiaModel
import co.classplus.app.data.model.wellenia.gamesListing.GamesModel
import co.jarvis.seth.R
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

class GamesCarouselViewHolder(
    itemView: View,
    viewType: Int,
    mContext: Context,
    optionsList: ArrayList<WelleNiaModel>
): BaseCardViewHolder(itemView, viewType, mContext) {


    init {
        // Set once per holder. When tapped, it looks up the model in optionsList at the current
        // position, so it follows whichever card is bound at that time. The data must be a
        // GamesModel or null, since the cast throws for any other type.
        viewAllView()?.setOnClickListener {
            if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val item = optionsList[absoluteAdapterPosition].data?.data as GamesModel?
            item?.viewAll?.deeplink?.let {
                DeeplinkNavigator.navigate(mContext, it)
            }
        }
    }

    override fun bind(option: WelleNiaModel) {
        val item = option.data?.data as GamesModel?
        setCardTitle(item?.title)
        setViewAll(item?.viewAll)

        val adapter = GamesListAdapter(hostContext(), item?.contents ?: ArrayList())
        // Wraps the adapter so the picker scrolls endlessly
        val infiniteAdapter = InfiniteScrollAdapter.wrap(adapter)

        val picker: DiscreteScrollView = itemView.findViewById(R.id.picker)
        val tvHeading: TextView = itemView.findViewById(R.id.tv_heading)
        val tvSubHeading: TextView = itemView.findViewById(R.id.sub_heading)
        val tvGamesHeading: TextView = itemView.findViewById(R.id.games_heading)
        val tvGamesSubHeading: TextView = itemView.findViewById(R.id.games_sub_heading)
        val llPlay: FrameLayout = itemView.findViewById(R.id.ll_play)
        val tvPlay: TextView = itemView.findViewById(R.id.tv_play)

        // The centered item stays at full size, and items to the sides shrink toward 0.75, both
        // scaled about their center.
        picker.setItemTransformer(
            ScaleTransformer.Builder()
                .setMaxScale(1f)
                .setMinScale(0.75f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build()
        )
        // A recycled holder drops the listener of the card it showed before.
        picker.clearOnScrollListeners()
        picker.addOnScrollListener(
            GamesScrollListener(
                item,
                infiniteAdapter,
                tvGamesHeading,
                tvGamesSubHeading,
                tvPlay,
                llPlay,
                this
            )
        )

        // The base card's list and the picker share one wrapped adapter instance.
        recyclerView()?.adapter = infiniteAdapter
        picker.setAdapter(infiniteAdapter)
        adapter.setTitle(item?.title)

        tvHeading.text = item?.heading
        tvSubHeading.text = item?.subHeading
        // Reads the real index behind the wrapped position; with a null or empty contents list this
        // stays null rather than failing.
        val contentItem = item?.contents?.getOrNull(infiniteAdapter.realCurrentPosition)

        if (!TextUtils.isEmpty(contentItem?.title)) {
            tvGamesHeading.text = contentItem?.title
            tvGamesHeading.visibility = View.VISIBLE
        } else {
            tvGamesHeading.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(contentItem?.description)) {
            tvGamesSubHeading.text = contentItem?.description
            tvGamesSubHeading.visibility = View.VISIBLE
        } else {
            tvGamesSubHeading.visibility = View.GONE
        }

        // A null or empty cta text hides the play button: takeIf yields null, so the run branch
        // runs instead of let.
        contentItem?.cta?.text.takeIf { !TextUtils.isEmpty(it) }?.let { text ->
            tvPlay.text = text
            llPlay.visibility = View.VISIBLE
        } ?: run {
            llPlay.visibility = View.GONE
        }


        // A tap opens the deeplink of the content item read during this bind.
        llPlay.setOnClickListener {
            contentItem?.cta?.deeplink?.let { link ->
                DeeplinkNavigator.navigate(hostContext(), link, null)
            }
        }


    }

}
