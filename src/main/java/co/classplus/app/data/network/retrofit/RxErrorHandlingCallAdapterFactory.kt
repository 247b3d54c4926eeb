/*
 * Wraps the stock RxJava 2 adapter so that a failure of an adapted call is mapped by
 * toRetrofitException before it reaches subscribers, while values pass through. Retrofit calls get
 * with each service method's return type. The wrapper leaves responseType and the adaptation to
 * the stock adapter and only adds the error mapping.
 */
package co.classplus.app.data.network.retrofit

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import utils.toRetrofitException
import java.lang.reflect.Type

/** RxJava 2 calls whose errors arrive as [RetrofitException]. */
class RxErrorHandlingCallAdapterFactory : CallAdapter.Factory() {
    private val original = RxJava2CallAdapterFactory.create()

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        @Suppress("UNCHECKED_CAST")
        val wrapped = original.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
        return object : CallAdapter<Any, Any> {
            override fun responseType(): Type = wrapped.responseType()

            override fun adapt(call: Call<Any>): Any {
                val map = { e: Throwable -> e.toRetrofitException(retrofit) }
                // Each Rx type needs its own onErrorResumeNext and error call to keep its type;
                // anything else is returned without the mapping.
                return when (val adapted = wrapped.adapt(call)) {
                    is Observable<*> -> adapted.onErrorResumeNext { e: Throwable -> Observable.error(map(e)) }
                    is Single<*> -> adapted.onErrorResumeNext { e: Throwable -> Single.error(map(e)) }
                    is Flowable<*> -> adapted.onErrorResumeNext { e: Throwable -> Flowable.error(map(e)) }
                    is Maybe<*> -> adapted.onErrorResumeNext { e: Throwable -> Maybe.error(map(e)) }
                    is Completable -> adapted.onErrorResumeNext { e: Throwable -> Completable.error(map(e)) }
                    else -> adapted
                }
            }
        }
    }
}
