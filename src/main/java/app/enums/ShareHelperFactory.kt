package app.enums

import android.content.Context
import android.content.Intent

/** Shares a link (a course's, a live class's) through the system's share sheet. */
class ShareHelperFactory {

    fun shareLink(context: Context, url: String?, packageName: String?) {
        // A null or empty url shares nothing.
        if (url.isNullOrEmpty()) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        // With a package, only that app is offered.
        packageName?.let { send.setPackage(it) }
        context.startActivity(Intent.createChooser(send, null))
    }

    /** The course's name and its link; whether it was bought does not change what is shared. */
    fun shareCourse(isPurchased: Boolean, name: String?, url: String?, context: Context) =
        shareLink(context, listOfNotNull(name, url).joinToString("\n").takeIf { url != null }, null)

    companion object {
        @JvmStatic
        fun create() = ShareHelperFactory()
    }
}
