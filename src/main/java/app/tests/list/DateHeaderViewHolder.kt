package app.tests.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.classplus.app.data.model.base.TestBaseModel
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ItemDateHeaderBinding

/**
 * RecyclerView row that shows a section header in the test list, labelled completed, upcoming or
 * ongoing. create inflates the binding without attaching it to the parent, and bind maps a
 * DateHeaderUiModel's index onto TestDateType.
 */
class DateHeaderViewHolder(
    private val binding: ItemDateHeaderBinding,
) : BaseViewHolder(binding.root) {
    companion object {
        fun create(parent: ViewGroup): DateHeaderViewHolder {
            val binding = ItemDateHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return DateHeaderViewHolder(binding)
        }
    }

    override fun bind(uiModel: UiModel, interactionListener: InteractionListener) {
        // Any other model type hides the row instead of throwing.
        if (uiModel !is DateHeaderUiModel) {
            itemView.visibility = View.GONE
            return
        }
        val context = itemView.context
        // uiModel.index is used as an ordinal into TestDateType.values(), so an index outside the
        // enum's range throws ArrayIndexOutOfBoundsException.
        binding.title.text = when (TestBaseModel.TestDateType.values()[uiModel.index]) {
            TestBaseModel.TestDateType.Completed -> context.getString(R.string.event_completed)
            TestBaseModel.TestDateType.UpComing -> context.getString(R.string.upcoming)
            TestBaseModel.TestDateType.OnGoing -> context.getString(R.string.event_ongoing)
        }
    }
}
