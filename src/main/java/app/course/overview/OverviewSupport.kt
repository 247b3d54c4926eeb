package app.course.overview

import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.media3.exoplayer.RenderersFactory
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.CourseCouponsModel
import co.jarvis.seth.R
import dialogs.ConfirmationDialog
import dialogs.MessageDialog
import util.TestAccessHelper

// Small classes the course overview hands to others: its event, listeners and watchers.

/** Asks the live-class lists to reload; success says whether the change went through. */
class RefreshListEvent(val success: Boolean?, val type: Int?)

/** An offer the server names for a course. */
class OfferResponse(val name: String? = null, val text: String? = null)

/** The coupon field's action reads "remove" while the typed code is the applied one, else "apply". */
class CouponTextWatcher(
    private val existingCode: String,
    private val actionView: TextView,
    private val model: CourseCouponsModel,
    private val fragment: CourseOverviewFragment
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // The comparison ignores case and also needs a redeem id on the model. For example, with
        // existing code SAVE10, typing save10 reads remove, but it reads apply when redeemId is
        // null.
        val applied = model.data?.label?.redeemId != null && s.toString().equals(existingCode, true)
        actionView.text = fragment.getString(if (applied) R.string.remove_caps else R.string.apply_caps)
    }
}

/** Cancels a running offline download once the person confirms. */
class DownloadCancelListener(
    private val dialog: ConfirmationDialog,
    private val fragment: CourseOverviewFragment,
    private val id: Int,
    private val content: ContentBaseModel,
    private val renderersFactory: RenderersFactory,
    private val isDownloading: Boolean
) : ConfirmationDialog.Listener {
    /**
     * The dialog is dismissed first. The download is then cancelled twice: in the offline manager
     * by the content URL, and in the presenter by the id as text.
     */
    override fun onConfirm() {
        dialog.dismiss()
        (fragment.requireActivity().application as ClassplusApplication).offlineManager.cancelDownload(Uri.parse(content.url))
        fragment.getPresenter().cancelDownload(id.toString())
    }

    /**
     * Declining only closes the dialog, and the download keeps running.
     */
    override fun onCancel() = dialog.dismiss()
}

/** Opens the test once the server allows the attempt. */
class TestAttemptCallback(private val fragment: CourseOverviewFragment) : TestAccessHelper.Callback {
    override fun onAccess(content: ContentBaseModel) = fragment.openTest(content)
}

/** The applied-coupon dialog has only its done button. */
class CouponAppliedListener : MessageDialog.ButtonListener {
    /**
     * Both buttons are no-ops here.
     */
    override fun onPositive(buttonIndex: Int) = Unit
    override fun onNegative(buttonIndex: Int) = Unit
}
