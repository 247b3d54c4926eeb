/*
 * A dialog fragment that builds a DatePickerDialog from values set on it beforehand. The setters
 * only store fields and onCreateDialog reads them, so they must be called before the dialog is
 * shown.
 */
package rb

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** A date picker dialog: its title, the date it opens on, its earliest and latest dates, and what a picked date calls. */
class DatePickerFragment : DialogFragment() {
    private var title: String? = null
    private var year = 0
    /**
     * Zero-based, as DatePickerDialog takes it, so 0 is January.
     */
    private var month = 0
    private var day = 0
    /**
     * Epoch milliseconds. A null value leaves the picker's bound as it is.
     */
    private var minDate: Long? = null
    private var maxDate: Long? = null
    /**
     * When this is null, a picked date does nothing.
     */
    private var listener: ((year: Int, month: Int, day: Int) -> Unit)? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setDate(year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
    }

    fun setMinDate(minDate: Long) {
        this.minDate = minDate
    }

    fun setMaxDate(maxDate: Long) {
        this.maxDate = maxDate
    }

    fun setOnDateSetListener(listener: (year: Int, month: Int, day: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        DatePickerDialog(requireContext(), { _, y, m, d -> listener?.invoke(y, m, d) }, year, month, day).apply {
            setTitle(title)
            minDate?.let { datePicker.minDate = it }
            maxDate?.let { datePicker.maxDate = it }
        }

    companion object {
        /**
         * The tag to show it under with a fragment manager.
         */
        const val TAG = "DatePickerFragment"
    }
}
