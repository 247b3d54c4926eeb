package utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

/** Shares text through the system share sheet, or straight to WhatsApp. */
class ShareHelper private constructor() {

    fun shareText(context: Context, text: String?) = context.startActivity(Intent.createChooser(sendIntent(text), null))

    /** WhatsApp, or the share sheet where WhatsApp isn't installed. */
    fun shareOnWhatsApp(text: String?, context: Context) {
        try {
            // The package narrows the send intent to WhatsApp alone, so a device without it throws
            // instead of showing anything.
            context.startActivity(sendIntent(text).setPackage(WHATSAPP))
        } catch (e: ActivityNotFoundException) {
            // The chooser is not tied to a package, so the same text goes out through any app.
            shareText(context, text)
        }
    }

    private fun sendIntent(text: String?) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    companion object {
        const val WHATSAPP = "com.whatsapp"
        // The helper holds no state, so one instance serves every caller.
        private val instance = ShareHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
