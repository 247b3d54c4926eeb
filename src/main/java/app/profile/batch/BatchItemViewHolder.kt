/*
 * Binds one BatchProgressModel into the batch row and passes the row's tap to the adapter's
 * callback, if one is set.
 */
package app.profile.batch

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.jarvis.seth.R
import co.jarvis.seth.databinding.LayoutUserProfileBatchItemBinding

/** A batch's row: its name and code, and the student's progress in it; a tap asks for its details. */
class BatchItemViewHolder(itemView: View, val editable: Boolean) : RecyclerView.ViewHolder(itemView) {
    private val binding = LayoutUserProfileBatchItemBinding.bind(itemView)

    fun bind(data: BatchProgressModel, callback: BatchProgressAdapter.Callback?) {
        val name = data.name.orEmpty()
        binding.batchName.text = name
        binding.batchCode.text = data.batchCode
        // The bar's maximum is the batch's total and its progress is the submitted count, so 7 of
        // 10 fills 70%.
        binding.batchProgress.max = data.total
        binding.batchProgress.progress = data.submitted
        binding.progressText.text = itemView.context.getString(R.string.x_of_y_tests_submitted, data.submitted, data.total)
        // Pending is the total minus the submitted count, passed as text: a total of 10 with 7
        // submitted gives "3".
        itemView.setOnClickListener { callback?.onDetails(data.batchId, name, data.submitted, (data.total - data.submitted).toString()) }
    }
}
