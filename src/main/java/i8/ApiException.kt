package i8

import co.classplus.app.data.network.retrofit.RetrofitException

/** A failed server call as a screen's state carries it. */
class ApiException(private val exception: RetrofitException) : Exception(exception) {
    /**
     * Always returns the wrapped exception, so it is never null despite the nullable type.
     */
    fun retrofitException(): RetrofitException? = exception
}
