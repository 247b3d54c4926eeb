/*
 * Binds one test row in the test list: title, author, mode label, schedule text and an attempt
 * button driven by the test's attempt count. bind first resets the conditional views to hidden, so
 * values from a previous binding of a recycled holder do not carry over. It then builds the
 * schedule text from startTime and endTime using the DateFormatter extensions. It fills the action
 * area only for ongoing online or practice tests when the listener allows attempts. Clicks on the
 * button and on the whole row are forwarded to the InteractionListener.
 */
package app.tests.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.classplus.app.data.model.base.TestBaseModel
import co.jarvis.seth.R
import java.util.Locale
import utils.isInvalid
import utils.isNotEmpty
import utils.toVisibleOrGone
import app.enums.Constants
import co.jarvis.seth.databinding.ItemTestBinding

class TestViewHolder(
    private val binding: ItemTestBinding,
) : BaseViewHolder(binding.root) {
    companion object {
        fun create(parent: ViewGroup): TestViewHolder {
            val binding = ItemTestBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return TestViewHolder(binding)
        }
    }

    override fun bind(uiModel: UiModel, interactionListener: InteractionListener) {
        // Any other model type hides the row and leaves the rest unbound.
        if (uiModel !is TestUiModel) {
            itemView.visibility = View.GONE
            return
        }
        val context = itemView.context
        val test = uiModel.test
        binding.tvTag.visibility = View.GONE
        binding.tvTitle.text = test.testName
        binding.tvAuthor.text = context.getString(R.string.by_person, test.tutorName)
        binding.overdue.visibility = View.GONE
        binding.seconStatus.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_clock_time_colorsecondarytext, 0, 0, 0
        )
        // At most one mode label shows, the one matching testType. A testType that matches no mode
        // hides all three.
        binding.tvMode.visibility = (test.testType == Constants.TestMode.Online.value).toVisibleOrGone()
        binding.tvOfflineMode.visibility = (test.testType == Constants.TestMode.Offline.value).toVisibleOrGone()
        binding.tvPractice.visibility = (test.testType == Constants.TestMode.Practice.value).toVisibleOrGone()

        // date
        if (test.testType != Constants.TestMode.Offline.value) {

            // CMS-provided tests show a start–end range, or only the start when endTime is empty.
            // Other providers show "ends at" with the end time, and only when it is present.
            when (test.onlineTestType) {
                Constants.TestProvider.CLP_CMS.value, Constants.TestProvider.TB_CMS.value -> {
                    if (test.endTime.isNotEmpty()) {
                        // Each side is itself a comma-joined pair from formatFullDateRangeOther,
                        // so the text reads like "A, B - C, D". A null startTime formats as the
                        // word null.
                        binding.seconStatus.text = String.format(
                            Locale.getDefault(),
                            "%s - %s", test.startTime.formatFullDateRangeOther(context), test.endTime?.formatFullDateRangeOther(context)
                        )
                    } else {
                        binding.seconStatus.text = String.format(
                            Locale.getDefault(),
                            "%s", test.startTime.formatFullDateRangeOther(context)
                        )
                    }
                }
                else -> {
                    if (test.endTime.isNotEmpty()) {
                        binding.seconStatus.text = String.format(
                            Locale.getDefault(),
                            "%s %s", context.getString(R.string.ends_at), test.endTime.formatFullDateRangeOther(context)
                        )
                    }
                }
            }
            if (test.endTime.isNotEmpty()) {
                binding.overdue.text = test.endTime.formatDateTime(context)
            }
        } else { // offline
            // Offline tests always show their start time, whatever the provider.
            binding.seconStatus.text = String.format(
                Locale.getDefault(),
                "%s %s", context.getString(R.string.starts_at), test.startTime.formatFullDateRangeOther(context)
            )
            binding.overdue.text = test.startTime.formatDateTime(context)
        }

        binding.btnAction.visibility = View.GONE
        binding.tvInfo.visibility = View.GONE
        // An attempt count of Int.MIN_VALUE skips the whole action block, and the button and info
        // text stay hidden.
        if (test.numberOfAttempts != Int.MIN_VALUE.toLong() &&
            interactionListener.canAttempt() &&
            test.testDateType == TestBaseModel.TestDateType.OnGoing.ordinal &&
            (test.testType == Constants.TestMode.Online.value || test.testType == Constants.TestMode.Practice.value)
        ) {

            // When isInvalid reports the attempt count as invalid, the button shows without any
            // attempts-left note.
            if (test.numberOfAttempts.isInvalid()) {
                binding.tvInfo.visibility = View.GONE
                binding.btnAction.visibility = View.VISIBLE
                binding.btnAction.setText(R.string.label_attempt_test)
                if (test.isAttempted == Constants.YesNoInvalid.YES.value) {
                    binding.btnAction.setText(R.string.label_reattempt_test)
                }
            } else if (test.numberOfAttempts == 0L) {
                binding.btnAction.visibility = View.GONE
                binding.tvInfo.visibility = View.GONE
            } else {
                // Practice tests keep the info hidden but still get its text set. For example, 3
                // attempts formats as "* 3 " followed by the attempts_left string.
                if (test.testType == Constants.TestMode.Practice.value) {
                    binding.tvInfo.visibility = View.GONE
                } else {
                    binding.tvInfo.visibility = View.VISIBLE
                }
                binding.tvInfo.text = String.format(
                    Locale.getDefault(),
                    "* %d ${context.getString(R.string.attempts_left)}", test.numberOfAttempts
                )
                binding.btnAction.visibility = View.VISIBLE
                binding.btnAction.setText(R.string.label_attempt_test)
                if (test.isAttempted == Constants.YesNoInvalid.YES.value) {
                    binding.btnAction.setText(R.string.label_reattempt_test)
                }
            }
        }

        // The listener is set even while the button is hidden. It replaces whatever listener an
        // earlier binding left.
        binding.btnAction.setOnClickListener {
            interactionListener.onAttemptTest(test)
        }

        // uiModel.test is the same value captured as test above.
        itemView.setOnClickListener {
            interactionListener.onTestClicked(uiModel.test)
        }
    }
}
