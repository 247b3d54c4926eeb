/*
 * Shows a screen built only from its title and the extras of the Intent that opened it. The title
 * resource becomes both the window title and the heading. Each extra is listed as a "key: value"
 * line under it. A subclass that passes reportsDone gets a Done button that returns RESULT_OK and
 * closes the screen.
 */
package co.classplus.app.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import co.jarvis.seth.databinding.ActivityPlainBinding

/** A screen in its plainest form: its title and what it was opened with; with [reportsDone], Done reports a change. */
abstract class PlainActivity(@StringRes private val titleRes: Int, private val reportsDone: Boolean = false) : AppCompatActivity() {

    /**
     * Set in onCreate before any use; subclasses may read it only after super.onCreate has run.
     */
    protected lateinit var binding: ActivityPlainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(titleRes)
        binding.titleText.setText(titleRes)
        // Keys are sorted so the order is stable: extras a=1 and b=2 always show as "a: 1" above
        // "b: 2". With no extras at all, the text is empty.
        binding.detailText.text = intent.extras?.let { extras ->
            extras.keySet().sorted().joinToString("\n") { "$it: ${extras.get(it)}" }
        }.orEmpty()
        // Without reportsDone the button keeps the visibility the layout gives it, and it has no
        // listener.
        if (reportsDone) {
            binding.actionButton.visibility = View.VISIBLE
            binding.actionButton.setOnClickListener {
                // The result is set before finish, so the caller receives RESULT_OK when this
                // screen closes.
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
