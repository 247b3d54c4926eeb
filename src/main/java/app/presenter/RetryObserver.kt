package app.presenter

import content.SearchContentResponse

/**
 * The answer to a remote search of one folder: with no match, the search goes on in the folder that
 * the server names next, up to [MAX_RETRIES] times; else the matches are shown with the folder's token.
 */
class RetryObserver(
    private val fileName: String,
    private val presenter: ContentPresenterImpl<*>,
    private val retryCount: Int
) {
    operator fun invoke(response: SearchContentResponse) {
        // Starting from 0, follow-ups run with 1, 2 and 3. At 3 the chain stops, so at most four
        // requests are made.
        if (response.data.isEmpty() && !response.nextToken.isNullOrEmpty() && retryCount < MAX_RETRIES) {
            presenter.searchWithRetry(fileName, response.nextToken, retryCount + 1)
        } else if (presenter.isViewAttached()) {
            // When the chain ends, even an empty result is shown.
            presenter.view.showContentByFolder(response.data, response.token)
        }
    }

    companion object {
        const val MAX_RETRIES = 3
    }
}
