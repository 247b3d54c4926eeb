package credits

import android.content.Context
import android.view.View
import android.widget.TextView
import co.classplus.app.data.model.liveClasses.CreditsExhaustedMessage

/** Shows the warning that the org's live-class credits are used up. */
object CreditsWarningHelper {
    /**
     * Shows the message text as sent, and context is not read. The view stays visible afterwards,
     * since nothing here hides it.
     */
    fun showWarning(view: TextView, message: CreditsExhaustedMessage, context: Context) {
        view.text = message.message
        view.visibility = View.VISIBLE
    }
}
