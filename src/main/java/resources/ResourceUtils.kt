/*
 * Static wrappers around ContextCompat, which Java can call as plain static methods through
 * @JvmStatic.
 */
package resources

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.core.content.ContextCompat

/** Resource and context helpers in their ContextCompat forms. */
object ResourceUtils {
    @JvmStatic
    fun startActivity(context: Context, intent: Intent, options: Bundle?) {
        // The options may be null and are passed to the start as given.
        ContextCompat.startActivity(context, intent, options)
    }

    // Profile payments
    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)
}
