package schedulers

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/** Where the presenters' calls run (io) and where their answers are shown (ui). */
open class SchedulerProvider @Inject constructor() {
    /**
     * Open, so a subclass can hand the presenters other schedulers in place of these.
     */
    open fun io(): Scheduler = Schedulers.io()

    open fun ui(): Scheduler = AndroidSchedulers.mainThread()
}
