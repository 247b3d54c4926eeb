package co.classplus.app.ui.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import co.jarvis.seth.R

/** A button that, while loading, is disabled and says so instead of its own text. */
class LoadingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    /**
     * This holds the button's own text while loading and is null otherwise. The null checks keep a
     * repeated setLoadingState(true) from saving "please wait" as the label.
     */
    private var label: CharSequence? = null

    fun setLoadingState(loading: Boolean) {
        if (loading && label == null) {
            label = text
            text = context.getString(R.string.please_wait)
        } else if (!loading && label != null) {
            text = label
            label = null
        }
        // Enabled always follows the state asked, even when the text did not change.
        isEnabled = !loading
    }
}
