package app.updatedialog

/** What the update sheet reports to its host: it was closed, or its primary button was tapped. */
interface UpdateCallback {
    /**
     * Called on every kind of dismissal, including swipe and back, not only the close button.
     */
    fun onSheetClosed()

    fun onUpdateClicked()
}
