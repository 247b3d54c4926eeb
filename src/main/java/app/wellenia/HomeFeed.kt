/*
 * load gets a FeedViewModel scoped to the activity and observes its state. On success it puts a
 * new HomeFeedAdapter on the list, and on error it only logs the failure. It starts a fetch only
 * when there is no state yet. The ViewModel fetches on the io scheduler, parses each card's JSON
 * into a WelleNiaModel through HomeFeedAdapter.modelType, and posts loading, success or error.
 */
package app.wellenia

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.enums.DeeplinkNavigator
import app.enums.Logger
import callbacks.AdapterCallback
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.wellenia.cards.CardData
import co.classplus.app.data.model.wellenia.cards.WelleNiaModel
import co.classplus.app.ui.base.UiState
import com.google.gson.Gson
import com.google.gson.JsonObject
import core.LoadingState
import data.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The home's content for a student, parent or guest: the feed of cards that the server holds for
 * the user (a parent's for the selected child), fetched once and shown in the home's list.
 */
class HomeFeed(private val activity: AppCompatActivity, private val list: RecyclerView) : AdapterCallback {

    fun load(studentId: Int?) {
        val apiService = (activity.application as ClassplusApplication).apiService
        // Scoped to the activity, so the same ViewModel and its state survive recreation.
        val model = ViewModelProvider(activity, FeedViewModel.Factory(apiService)).get(FeedViewModel::class.java)
        list.visibility = View.VISIBLE
        list.layoutManager = LinearLayoutManager(activity)
        model.feedState().observe(activity) { state ->
            when (state.status) {
                // A null result shows an empty adapter.
                LoadingState.SUCCESS -> list.adapter = HomeFeedAdapter(activity, state.data ?: ArrayList(), this)
                // Errors are only logged, and the list keeps whatever adapter it had.
                LoadingState.ERROR -> state.error?.let { Logger.logError(Exception(it)) }
                else -> Unit
            }
        }
        // Fetches only when there is no state yet. A recreated activity reuses the loading,
        // success or error state it already has, so a failed fetch is not retried here.
        if (model.feedState().value == null) model.fetchFeed(studentId)
    }

    // The cards report their taps to analytics themselves; the home keeps nothing from them.
    override fun onCardClicked(source: String?, cardType: String) = Unit

    override fun onPaymentCheckoutClick(courseDeeplink: DeeplinkModel?, checkoutDeeplink: DeeplinkModel?) {
        // Only the checkout deeplink is used, and nothing happens when it is null.
        checkoutDeeplink?.let { DeeplinkNavigator.navigate(activity, it) }
    }

    class FeedViewModel(private val apiService: ApiService) : ViewModel() {
        private val gson = Gson()
        private val disposables = CompositeDisposable()
        private val feed = MutableLiveData<UiState<ArrayList<WelleNiaModel>>>()

        fun feedState(): LiveData<UiState<ArrayList<WelleNiaModel>>> = feed

        fun fetchFeed(studentId: Int?) {
            // Set before the request, so the state is never null once a fetch has started.
            feed.value = UiState.loading()
            // subscribeOn moves the whole chain, including parse, onto the io thread, and a parse
            // exception ends in the error state.
            disposables.add(
                apiService.getHomeFeed(apiService.authToken, studentId).map { parse(it) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ feed.value = UiState.success(it) }, { feed.value = UiState.error(it) })
            )
        }

        /** Each card with its content read as its type's model. */
        private fun parse(response: JsonObject): ArrayList<WelleNiaModel> =
            response.getAsJsonArray("data").mapTo(ArrayList()) { element ->
                val card = element.asJsonObject
                // An unknown or missing type gives no model type, so that card's content is null.
                val type = card["type"]?.asString
                val data = card.getAsJsonObject("data")
                // The card's inner "data" is read as the type's model; a card with no data object
                // passes null to Gson.
                val content = HomeFeedAdapter.modelType(type)?.let { gson.fromJson<Any>(data?.get("data"), it) }
                // A missing title becomes null and a missing status becomes 0.
                WelleNiaModel(type, card["cacheKey"]?.asString, CardData(data?.get("title")?.asString, data?.get("status")?.asInt ?: 0, content))
            }

        /**
         * Runs when the activity finishes for good, not on recreation, and disposes of any fetch
         * still running.
         */
        override fun onCleared() = disposables.dispose()

        class Factory(private val apiService: ApiService) : ViewModelProvider.Factory {
            // Ignores the requested class and always builds a FeedViewModel, so it is only used
            // for FeedViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = FeedViewModel(apiService) as T
        }
    }
}
