/*
 * Rebuilds the chart row from scratch on each call: one equal-width column per value, with the
 * count above a bar and the label below.
 */
package charts

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.enums.ImageLoader
import co.jarvis.seth.R

/** Draws the grade counts as a bar chart: one bar a grade, its height by its share of the largest count. */
class GradeChartRenderer {

    fun render(chart: LinearLayout, values: ArrayList<Int>, labels: ArrayList<String>) {
        chart.removeAllViews()
        // The largest count, at least 1, gets the full 100dp bar, and an empty list or all zeros
        // give 1, so the division is never by zero. For example, with 100dp at 300 px, counts 2
        // and 8 give bars of 300*2/8 = 75 px and 300 px.
        val max = values.maxOrNull()?.coerceAtLeast(1) ?: 1
        values.forEachIndexed { i, value ->
            val column = LinearLayout(chart.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
            column.addView(TextView(chart.context).apply { text = value.toString() })
            column.addView(View(chart.context).apply { setBackgroundResource(R.color.progress_front) },
                LinearLayout.LayoutParams(ImageLoader.dpToPx(24f), ImageLoader.dpToPx(100f) * value / max))
            // labels must have at least as many entries as values, since it is indexed by the
            // value's position.
            column.addView(TextView(chart.context).apply { text = labels[i] })
            chart.addView(column, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
    }
}
