/*
 * Offers two confirmation dialogs: ConfirmationDialog, a DialogFragment whose texts travel in the
 * arguments Bundle that newInstance builds, and MessageDialog, a platform AlertDialog set up in
 * its constructor. In both, a button tap calls the listener, and AlertDialog closes itself after
 * any button.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** Asks to confirm an action: a message with a negative and a positive button. */
class ConfirmationDialog : DialogFragment() {
    /**
     * Kept only in this field, not in the arguments, so a recreated fragment needs setListener
     * again; until then taps only close the dialog.
     */
    private var listener: Listener? = null

    interface Listener {
        fun onConfirm()
        fun onCancel()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was not made by newInstance or otherwise given arguments.
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> listener?.onCancel() }
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> listener?.onConfirm() }
            .create()
    }

    companion object {
        private const val NEGATIVE = "negative"
        private const val POSITIVE = "positive"
        private const val MESSAGE = "message"
        private const val TITLE = "title"

        fun newInstance(negative: String, positive: String, message: String, title: String?) = ConfirmationDialog().apply {
            arguments = Bundle().apply {
                putString(NEGATIVE, negative)
                putString(POSITIVE, positive)
                putString(MESSAGE, message)
                putString(TITLE, title)
            }
        }
    }
}

/** A message with its icon, title and a done button, and a second button when asked for. */
class MessageDialog(
    context: Context,
    buttonCount: Int,
    icon: Int,
    title: String,
    message: String,
    positiveText: String,
    listener: ButtonListener,
    showNegative: Boolean,
    negativeText: String
) : AlertDialog(context) {

    interface ButtonListener {
        fun onPositive(buttonIndex: Int)
        fun onNegative(buttonIndex: Int)
    }

    init {
        setIcon(icon)
        setTitle(title)
        setMessage(message)
        // Both buttons report buttonCount, not which button was pressed; the method called tells
        // them apart.
        setButton(BUTTON_POSITIVE, positiveText) { _, _ -> listener.onPositive(buttonCount) }
        // Without showNegative no negative button exists, so onNegative is never called.
        if (showNegative) setButton(BUTTON_NEGATIVE, negativeText) { _, _ -> listener.onNegative(buttonCount) }
    }
}
