package app.enums

import android.content.res.Resources

/** Density-independent pixels to pixels, on the device's display. */
fun Float.dpToPixels(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
