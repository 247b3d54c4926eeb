package co.classplus.app.ui.common.offline.player

import android.os.Bundle
import android.view.View
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** The player of downloaded videos; while its flag is on, the identity watermark runs over it. */
class ExoPlayerActivity : PlainActivity(R.string.video_player) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once at creation. Changing the flag later does not affect a player already open.
        binding.watermark.visibility = if (isWatermarkEnabled) View.VISIBLE else View.GONE
    }

    companion object {
        var isWatermarkEnabled = false
            private set

        /**
         * Lets Java callers use ExoPlayerActivity.setEnabled without going through Companion.
         */
        @JvmStatic
        fun setEnabled(enabled: Boolean) {
            isWatermarkEnabled = enabled
        }
    }
}
