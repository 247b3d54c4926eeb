/*
 * newInstance stores the texts and flags in the arguments and the callback in a field. onCreate
 * makes a forced sheet non-cancelable, and onCreateView binds the arguments. setDownloadInProgress
 * may be called before or after the view exists, because showProgress applies the stored flag
 * whenever a binding is present. showIn shows the sheet only when that is allowed.
 */
package app.updatedialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RawRes
import androidx.fragment.app.FragmentActivity
import app.enums.Constants
import co.jarvis.seth.R
import co.jarvis.seth.databinding.DialogUpdateBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The update prompt, a bottom sheet: a picture, a title, a message and the steps, an Update button
 * (the callback's onUpdateClicked) and, unless the update is forced, a close button. A forced
 * sheet can't be cancelled; closing the sheet in any way calls the callback's onSheetClosed.
 */
class UpdateDialogFragment : BottomSheetDialogFragment() {

    /**
     * Lives only in a field, not in the arguments, so a fragment that the system recreates has no
     * callback and reports nothing.
     */
    private var callback: UpdateCallback? = null
    private var binding: DialogUpdateBinding? = null
    /**
     * Kept outside the view so that a view created later still shows the current download state.
     */
    private var downloading = false

    /**
     * Forced only when the flag equals the YES value, and read from the arguments each time it is
     * used.
     */
    private val forced get() = requireArguments().getInt(ARG_FORCE_FLAG) == Constants.YesNoInvalid.YES.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-cancelable sheet ignores back presses and outside taps, so a forced sheet stays
        // open.
        isCancelable = !forced
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val binding = DialogUpdateBinding.inflate(inflater, container, false)
        // Kept so that setDownloadInProgress can reach the views. It is cleared in onDestroyView.
        this.binding = binding
        binding.ivAnimation.setImageResource(args.getInt(ARG_ANIMATION))
        binding.tvTitle.text = args.getString(ARG_TITLE)
        binding.tvMessage.text = args.getString(ARG_MESSAGE)
        binding.tvSteps.text = args.getString(ARG_STEPS)
        // The steps text is hidden when it is null or empty.
        binding.tvSteps.visibility = if (args.getString(ARG_STEPS).isNullOrEmpty()) View.GONE else View.VISIBLE
        // Only the label changes when the update is not allowed; the tap still goes to
        // onUpdateClicked.
        binding.btnUpdate.setText(if (args.getBoolean(ARG_NOT_ALLOWED)) R.string.open_settings else R.string.update)
        binding.btnUpdate.setOnClickListener { callback?.onUpdateClicked() }
        binding.btnClose.visibility = if (forced) View.GONE else View.VISIBLE
        binding.btnClose.setOnClickListener { dismiss() }
        // Applies any download state that was set before the view existed.
        showProgress(binding)
        return binding.root
    }

    override fun onDestroyView() {
        // Releases the views. After this, setDownloadInProgress only stores the flag.
        binding = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every dismissal, whether by the close button, a cancel or a dismiss() call from
        // the host.
        callback?.onSheetClosed()
    }

    fun showIn(tag: String, activity: FragmentActivity) {
        val manager = activity.supportFragmentManager
        // Skips showing when the sheet is already added or the state is saved, because show would
        // throw an IllegalStateException after the state is saved.
        if (!isAdded && !manager.isStateSaved) show(manager, tag)
    }

    /** While the APK downloads the sheet shows a progress bar and its Update button is off. */
    fun setDownloadInProgress(inProgress: Boolean) {
        downloading = inProgress
        binding?.let { showProgress(it) }
    }

    private fun showProgress(binding: DialogUpdateBinding) {
        binding.progressDownload.visibility = if (downloading) View.VISIBLE else View.GONE
        binding.btnUpdate.isEnabled = !downloading
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_STEPS = "steps"
        private const val ARG_ANIMATION = "animation"
        private const val ARG_FORCE_FLAG = "force_flag"
        private const val ARG_NOT_ALLOWED = "not_allowed"

        fun newInstance(
            title: String,
            message: String,
            steps: String?,
            @RawRes animationRes: Int,
            callback: UpdateCallback,
            forceFlag: Int,
            notAllowed: Boolean
        ) = UpdateDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
                putString(ARG_STEPS, steps)
                putInt(ARG_ANIMATION, animationRes)
                putInt(ARG_FORCE_FLAG, forceFlag)
                putBoolean(ARG_NOT_ALLOWED, notAllowed)
            }
            this.callback = callback
        }
    }
}
