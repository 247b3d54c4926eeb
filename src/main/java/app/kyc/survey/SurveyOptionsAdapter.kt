/*
 * Shows the answer options of one survey question as a list: text chips when the question type is
 * multi-select, radio rows otherwise. Each click changes the isSelected flag on the option objects
 * and restyles the row. It then calls updateSelection, which moves the option's id into or out of
 * the selectedOptions set and reports the whole set through callback.onAnswerChanged. Chips toggle
 * freely, while radio rows keep a single choice through selectedPosition. The options list and the
 * selectedOptions set are the caller's own objects, so every change made here is seen by whoever
 * passed them in.
 */
package app.kyc.survey

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.enums.Constants
import co.classplus.app.data.model.kycSurvey.SurveyQuestionOptions
import co.jarvis.seth.R
import co.jarvis.seth.databinding.OptionRadioBinding
import co.jarvis.seth.databinding.OptionTextBinding
import utils.isTrue

/**
 * preSelected is a row index into options, not an option id, and selectedOptions is changed in
 * place rather than copied.
 */
class SurveyOptionsAdapter(
    val mContext: Context,
    private val questionId: String?,
    private val questionType: String?,
    val options: ArrayList<SurveyQuestionOptions>,
    private val selectedOptions: HashSet<String>,
    private val preSelected: Int?,
    private val callback: SurveyCallback
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Index of the chosen radio row, or -1 when none is chosen; it starts from preSelected, so
     * with preSelected = 2 a click on row 0 first clears row 2. Chip questions never read it.
     */
    var selectedPosition: Int = preSelected ?: -1

    override fun getItemCount(): Int {
        return options.size
    }


    // Multi-select questions use text chips (102), all others use radio options (101)
    override fun getItemViewType(position: Int): Int {
        return if (questionType == Constants.QuestionType.MULTI_SELECT.value) {
            102
        } else {
            101
        }
    }

    /**
     * Must run after isSelected has been changed. A selected option's id is added (skipped when
     * the id is null) and an unselected one's id is removed, then the full set goes to the
     * callback with a null text answer. Nothing is reported when questionId is null.
     */
    fun updateSelection(adapterPosition: Int) {
        if (options[adapterPosition].isSelected) {
            options[adapterPosition].id?.let { selectedOptions.add(it) }
        } else {
            selectedOptions.remove(options[adapterPosition].id)
        }
        questionId?.let { callback.onAnswerChanged(it, selectedOptions, null) }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]
        when (holder.itemViewType) {
            102 -> (holder as? TextOptionViewHolder)?.bind(option)
            else -> (holder as? CheckOptionViewHolder)?.bind(option)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            102 -> {
                val binding =
                    OptionTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return TextOptionViewHolder(binding)
            }

            else -> {
                val binding =
                    OptionRadioBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return CheckOptionViewHolder(binding)
            }
        }
    }

    inner class TextOptionViewHolder(private val binding: OptionTextBinding) :
        ViewHolder(binding.root) {
        /**
         * Colour and background follow option.isSelected, so a recycled chip shows the state of
         * the option it now holds.
         */
        fun bind(option: SurveyQuestionOptions) {
            binding.tvOption.text = option.name
            binding.tvOption.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (option.isSelected.isTrue()) R.color.colorPrimary else R.color.color_3C4852
                )
            )
            binding.tvOption.background = ContextCompat.getDrawable(
                itemView.context,
                if (option.isSelected.isTrue())
                    R.drawable.shape_rectangle_blue_outline_alpha_primary_filled_r8
                else
                    R.drawable.shape_rectangle_filled_white_r7
            )
        }

        init {
            // Set once when the holder is created; the row is looked up through
            // absoluteAdapterPosition at click time, so the listener still works after the holder
            // is reused for another option.
            itemView.setOnClickListener {
                onItemClick(
                    this@SurveyOptionsAdapter,
                    this@TextOptionViewHolder,
                    it
                )
            }
        }

        private fun onItemClick(
            adapter: SurveyOptionsAdapter,
            holder: TextOptionViewHolder,
            view: View
        ) {
            // Flips the flag, for example from false to true, then repeats bind's styling for the
            // new state without waiting for a rebind.
            adapter.options[holder.absoluteAdapterPosition].isSelected =
                !adapter.options[holder.absoluteAdapterPosition].isSelected
            holder.binding.tvOption.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    if (adapter.options[holder.absoluteAdapterPosition].isSelected.isTrue()) R.color.colorPrimary else R.color.color_3C4852
                )
            )
            holder.binding.tvOption.background = ContextCompat.getDrawable(
                holder.itemView.context,
                if (adapter.options[holder.absoluteAdapterPosition].isSelected.isTrue()) {
                    R.drawable.shape_rectangle_blue_outline_alpha_primary_filled_r8
                } else {
                    R.drawable.shape_rectangle_filled_white_r7
                }
            )
            // Runs after the flip so the set gains or loses this option's id to match.
            adapter.updateSelection(holder.absoluteAdapterPosition)
        }
    }

    inner class CheckOptionViewHolder(private val binding: OptionRadioBinding) :
        ViewHolder(binding.root) {
        fun bind(option: SurveyQuestionOptions) {
            binding.rbOption.text = option.name
            binding.rbOption.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (option.isSelected.isTrue()) R.color.colorPrimary else R.color.color_3C4852
                )
            )
            binding.llOption.background = ContextCompat.getDrawable(
                itemView.context,
                if (option.isSelected.isTrue())
                    R.drawable.shape_rectangle_blue_outline_alpha_primary_filled_r16
                else
                    R.drawable.shape_rectangle_filled_white_r15
            )
            // Set from the model on every bind so a recycled radio button never keeps the check of
            // the option it showed before.
            binding.rbOption.isChecked = option.isSelected.isTrue()
        }

        init {
            binding.rbOption.setOnClickListener {
                onItemClick(
                    this@SurveyOptionsAdapter,
                    this@CheckOptionViewHolder,
                    it
                )
            }
        }

        // Single choice: deselects the previously selected option before selecting this one
        private fun onItemClick(
            adapter: SurveyOptionsAdapter,
            holder: CheckOptionViewHolder,
            view: View
        ) {
            // A click on the row that is already chosen does nothing, so a radio answer can be
            // switched but not cleared.
            if (!adapter.options[holder.absoluteAdapterPosition].isSelected) {
                if (adapter.selectedPosition != -1) {
                    // The old row is cleared in the model, redrawn through notifyItemChanged, and
                    // its id removed from the set with its own callback, all before this row is
                    // marked.
                    adapter.options[adapter.selectedPosition].isSelected = false
                    adapter.notifyItemChanged(adapter.selectedPosition)
                    adapter.updateSelection(adapter.selectedPosition)
                }
                adapter.options[holder.absoluteAdapterPosition].isSelected = true

                holder.binding.rbOption.setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        if (adapter.options[holder.absoluteAdapterPosition].isSelected.isTrue()) R.color.colorPrimary else R.color.color_3C4852
                    )
                )
                holder.binding.llOption.background = ContextCompat.getDrawable(
                    holder.itemView.context,
                    if (adapter.options[holder.absoluteAdapterPosition].isSelected.isTrue()) {
                        R.drawable.shape_rectangle_blue_outline_alpha_primary_filled_r16
                    } else {
                        R.drawable.shape_rectangle_filled_white_r15
                    }
                )
                // Switching from row 2 to row 0 therefore reports twice: first a set without
                // either id, then a set holding row 0's id.
                adapter.selectedPosition = holder.absoluteAdapterPosition
                adapter.updateSelection(holder.absoluteAdapterPosition)
            }
        }
    }
}
