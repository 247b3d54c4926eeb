package app.enums

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import co.jarvis.seth.R
import java.io.File

object FileUtils {
    /** Opens the file with the app that views its type, through the app's file provider. */
    fun openFile(context: Context, file: File) {
        // The file must lie under a path that the provider's configuration shares, or
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, context.getString(R.string.classplus_provider_authority), file)
        val type = java.net.URLConnection.guessContentTypeFromName(file.name) ?: "*/*"
        // The read grant lets the viewing app open the content URI.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            // When no app can view the file, the error is only logged and the user sees nothing.
            Logger.logError(e)
        }
    }
}
