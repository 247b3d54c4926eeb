package co.classplus.app.ui.base

import core.LoadingState

/** A request's state for a screen: loading, its data, or its error. */
class UiState<T>(val status: LoadingState, val data: T? = null, val error: Throwable? = null) {

    companion object {
        fun <T> loading() = UiState<T>(LoadingState.LOADING)
        /**
         * Success may carry null data; loading and error never carry data.
         */
        fun <T> success(data: T?) = UiState(LoadingState.SUCCESS, data)
        fun <T> error(error: Throwable) = UiState<T>(LoadingState.ERROR, error = error)
    }
}
