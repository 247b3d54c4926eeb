package performance.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.student.dashboard.StudentBatchTest
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ItemProfileFilterHeaderBinding
import co.jarvis.seth.databinding.ItemProfileTestBinding

// The rows of the profile's test lists (performance, assignments): a filter header and a test.

class FilterHeaderHolder(private val binding: ItemProfileFilterHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
    /**
     * Inflated without attaching, since RecyclerView attaches the row itself.
     */
    constructor(parent: ViewGroup) : this(ItemProfileFilterHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /** The header's filter button, marked while filters are applied. */
    fun bind(filtersApplied: Boolean, onClick: () -> Unit) {
        binding.filterText.setText(if (filtersApplied) R.string.filters_applied else R.string.filter)
        binding.filterText.setOnClickListener { onClick() }
    }
}

class TestRowHolder(private val binding: ItemProfileTestBinding) : RecyclerView.ViewHolder(binding.root) {
    constructor(parent: ViewGroup) : this(ItemProfileTestBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /** A test's name, batch and date, and its marks, or that it isn't submitted. */
    fun bind(test: StudentBatchTest, onClick: () -> Unit) {
        binding.nameText.text = test.name
        // A missing batch or date is left out: both give "B · D", one gives just that part, and
        // neither gives an empty string.
        binding.detailText.text = listOfNotNull(test.batchName, test.date).joinToString(" · ")
        // Marks 7 out of 10 show as "7/10"; null marks mean not submitted.
        binding.marksText.text = test.marks?.let { "$it/${test.maxMarks}" } ?: itemView.context.getString(R.string.not_submitted)
        itemView.setOnClickListener { onClick() }
    }
}

/**
 * getItemViewType and onCreateViewHolder both rely on these two values.
 */
const val HEADER_ROW = 0
const val TEST_ROW = 1
