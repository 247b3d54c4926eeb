package de

/** A batch timings list's row actions. */
interface BatchTimingListener {
    /**
     * Gets the position of the row the action is for.
     */
    fun onMoreClick(position: Int)
}
