package liveclass

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import co.classplus.app.data.model.batch.list.BatchList
import co.jarvis.seth.R

/** What a live card shows to those who can't take a live class. */
object LiveCardHelper {
    /**
     * The card's text2 is the title; the OK button only closes the dialog.
     */
    fun showNotEligibleDialog(card: BatchList.LiveCard, context: Context, inflater: LayoutInflater) {
        AlertDialog.Builder(context)
            .setTitle(card.text2)
            .setMessage(R.string.live_class_not_eligible)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
