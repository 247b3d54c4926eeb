package app.course.overview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView

/** A text shown cut to trimLength characters until it is expanded. */
class ReadMoreTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /**
     * The default is 180, and a text of 180 characters or fewer is never cut.
     */
    var trimLength = 180
    private var fullText: CharSequence? = null
    private var expanded = false

    /**
     * This is the length of the full text, not of the shown, possibly cut, text.
     */
    val originalLength: Int
        get() = fullText?.length ?: 0

    fun isExpanded() = expanded

    fun toggle() {
        expanded = !expanded
        // The stored full text is set again so that setText applies the new expanded state.
        // Trimming happens only there.
        text = fullText
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        fullText = text
        // The cut version is a plain String: the first trimLength characters plus an ellipsis,
        // with any spans dropped. For example, 200 characters become 180 and "…".
        val shown = if (expanded || text == null || text.length <= trimLength) text else "${text.subSequence(0, trimLength)}…"
        super.setText(shown, type)
    }
}

/** A container that says whether anything has been put in it. */
class NonEmptyLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun hasContent() = childCount > 0
}
