package co.classplus.app

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Events from one screen to the others that listen, on the thread that sends them. */
class RxBus {
    /**
     * A PublishSubject replays nothing: a subscriber gets only the events sent after it
     * subscribes.
     */
    private val bus = PublishSubject.create<Any>()

    fun send(event: Any) = bus.onNext(event)

    fun toObservable(): Observable<Any> = bus
}
