package events

/** A batch's code changed (posted on the app's RxBus). */
class BatchCodeUpdatedEvent(val batchCode: String?)

/** A batch's details changed (posted on the app's RxBus). */
class BatchUpdatedEvent
