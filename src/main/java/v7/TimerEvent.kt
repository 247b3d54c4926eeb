package v7

/** A live poll's countdown: a tick each second with the time left, then its end. */
sealed class TimerEvent {
    /** timeLeftMillis is millisUntilFinished rounded up to whole seconds, the time to show. */
    class Tick(val millisUntilFinished: Long, val timeLeftMillis: Long) : TimerEvent()

    /**
     * Carries no time: after the countdown ends there is nothing left to show.
     */
    object Finished : TimerEvent()
}
