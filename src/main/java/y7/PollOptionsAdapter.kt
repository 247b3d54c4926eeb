package y7

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.antmedia.OptionData
import co.jarvis.seth.R
import utils.toYesNoInvalid

/**
 * The options of a live poll. While answering is on (answer mode) a tap hands the option to the
 * panel and the selected option is marked; once it is off, the right option is marked too. In a
 * class whose polls are off (result mode) the options only show.
 */
class PollOptionsAdapter(private val onOptionClick: (OptionData) -> Unit) :
    ListAdapter<OptionData, PollOptionsAdapter.OptionViewHolder>(DIFF) {

    private var questionKind = ""
    private var correctAnswer: Int? = null
    private var pollEnabled = true
    private var enabled = true

    fun isAnswerMode() = enabled

    fun isResultMode() = !pollEnabled

    /**
     * -1 when no option is selected.
     */
    fun getSelectedIndex() = currentList.indexOfFirst { it.isSelected == true }

    /** Whether the selected option is the right one (Constants.YesNoInvalid); null with none selected. */
    fun getSelectedAnswer(): Int? = getSelectedIndex().takeIf { it != -1 }?.let { (it == correctAnswer).toYesNoInvalid() }

    fun setQuestionKind(kind: String) = update { questionKind = kind }

    fun setCorrectAnswer(answer: Int?) = update { correctAnswer = answer }

    fun setPollEnabled(enabled: Boolean) = update { pollEnabled = enabled }

    fun setEnabled(enabled: Boolean) = update { this.enabled = enabled }

    /**
     * The colours depend on these flags, not on the items. A diff would see no change, so every
     * row is redrawn.
     */
    private fun update(change: () -> Unit) {
        change()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OptionViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_poll_option, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = getItem(position)
        val color = when {
            // This check comes first, so once answering is off the right option's colour beats the
            // selected one. correctAnswer is compared as an adapter position.
            !isAnswerMode() && position == correctAnswer -> R.color.poll_option_correct
            option.isSelected == true -> R.color.poll_option_selected
            else -> R.color.poll_option
        }
        holder.text.text = option.text
        holder.text.setBackgroundColor(ContextCompat.getColor(holder.text.context, color))
        // Rows take no taps while answer mode is off.
        holder.text.isEnabled = enabled
        // Options are dimmed to half opacity in result mode.
        holder.text.alpha = if (pollEnabled) 1f else 0.5f
    }

    inner class OptionViewHolder(val text: TextView) : RecyclerView.ViewHolder(text) {
        init {
            text.setOnClickListener {
                // A row being removed or not yet laid out has no position, and getItem would fail
                // on it.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) onOptionClick(getItem(bindingAdapterPosition))
            }
        }
    }

    companion object {
        /** Options are marked in place, so a list submitted again is drawn again. */
        private val DIFF = object : DiffUtil.ItemCallback<OptionData>() {
            override fun areItemsTheSame(oldItem: OptionData, newItem: OptionData) = oldItem.index == newItem.index
            override fun areContentsTheSame(oldItem: OptionData, newItem: OptionData) = false
        }
    }
}
