package app.tests.list

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.base.TestBaseModel

/** A row of a test list: a section header or a test. */
sealed class UiModel

/** The header of the tests that fall at [TestBaseModel.TestDateType] of this ordinal. */
class DateHeaderUiModel(val index: Int) : UiModel()

/**
 * Wraps one test as a row.
 */
class TestUiModel(val test: TestBaseModel) : UiModel()

/** The screen that shows a test list: whether its user may attempt tests, and the row's and button's taps. */
interface InteractionListener {
    fun canAttempt(): Boolean
    fun onAttemptTest(test: TestBaseModel)
    fun onTestClicked(test: TestBaseModel)
}

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(uiModel: UiModel, interactionListener: InteractionListener)
}

/** A batch's tests under a header each for completed, upcoming and ongoing ones, in that order. */
class TestsAdapter(private val listener: InteractionListener) : RecyclerView.Adapter<BaseViewHolder>() {

    private val rows = ArrayList<UiModel>()

    fun setTests(tests: List<TestBaseModel>) {
        rows.clear()
        // Tests are grouped by testDateType, and the groups are sorted by that value in ascending
        // order. For example, types [2, 0, 2] give header 0, its test, header 2, then its two
        // tests. An empty list gives no rows.
        tests.groupBy { it.testDateType }.toSortedMap().forEach { (dateType, group) ->
            rows.add(DateHeaderUiModel(dateType))
            group.forEach { rows.add(TestUiModel(it)) }
        }
        notifyDataSetChanged()
    }

    /**
     * Headers and tests use separate view types, so a holder is only rebound to its own kind of
     * row.
     */
    override fun getItemViewType(position: Int) = if (rows[position] is DateHeaderUiModel) HEADER else TEST

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        if (viewType == HEADER) DateHeaderViewHolder.create(parent) else TestViewHolder.create(parent)

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = holder.bind(rows[position], listener)

    override fun getItemCount() = rows.size

    private companion object {
        const val HEADER = 0
        const val TEST = 1
    }
}
