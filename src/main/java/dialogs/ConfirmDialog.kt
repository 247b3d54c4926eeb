/*
 * Builds its view from DialogConfirmBinding and fills in the icon and texts. Either button closes
 * the dialog before calling the matching Callback method with the type it was made with, so one
 * Callback can tell several dialogs apart.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.Window
import androidx.annotation.DrawableRes
import co.jarvis.seth.databinding.DialogConfirmBinding
import utils.toVisibleOrGone

/** Asks to confirm an action: icon, title, message, a positive and an optional negative button; both close it. */
class ConfirmDialog(
    context: Context,
    private val type: Int,
    @DrawableRes icon: Int,
    title: String,
    message: String,
    positiveText: String,
    private val callback: Callback,
    showNegative: Boolean,
    negativeText: String,
    cancelable: Boolean
) : Dialog(context) {

    interface Callback {
        fun onPositiveClick(position: Int)
        fun onNegativeClick(position: Int)
    }

    init {
        // Must come before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = DialogConfirmBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        binding.ivIcon.setImageResource(icon)
        binding.tvTitle.text = title
        binding.tvMessage.text = message
        binding.btnPositive.text = positiveText
        binding.btnNegative.text = negativeText
        binding.btnNegative.visibility = toVisibleOrGone(showNegative)
        binding.btnPositive.setOnClickListener {
            // Dismissing first means the dialog is already closing when the callback runs.
            dismiss()
            callback.onPositiveClick(type)
        }
        binding.btnNegative.setOnClickListener {
            dismiss()
            callback.onNegativeClick(type)
        }
        // With cancelable false, back and outside taps leave it open, so it closes only through a
        // button.
        setCancelable(cancelable)
    }
}
