/*
 * Lists survey questions, one row per question, showing its name (with a red asterisk when
 * required) and an optional description. The answer widget depends on type: a text field for
 * INPUT, a spinner for DROPDOWN and MULTI_LEVEL_DROPDOWN, and a nested SurveyOptionsAdapter in a
 * wrapping flexbox list for every other type. Chosen option ids live in selectedList as one set
 * per question id; the spinner listener and the nested adapters both change these sets and then
 * report through callback.onAnswerChanged. For multi-level dropdowns, a choice calls
 * onDropdownOptionSelected for the next row, and setQuestionOptions stores new options and empties
 * the chain of rows depending on that row.
 */
package app.kyc.survey

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.TextWatcher
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.enums.Constants.QuestionType
import co.classplus.app.data.model.kycSurvey.SurveyQuestionModel
import co.classplus.app.data.model.kycSurvey.SurveyQuestionOptions
import co.jarvis.seth.R
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import co.jarvis.seth.databinding.QuestionItemBinding
import utils.hideGone
import utils.isNotEmpty
import utils.isTrue
import utils.makeVisible

/**
 * The spinner listener and the nested options list record nothing for a question whose id has no
 * set in selectedList. preSelectedRadio maps a question id to a row index for single-choice
 * options.
 */
class SurveyQuestionsAdapter(
    private val mContext: Context,
    val questionsList: ArrayList<SurveyQuestionModel>,
    val callback: SurveyCallback,
    val selectedList: HashMap<String, HashSet<String>>,
    private val preSelectedRadio: HashMap<String, Int>
) :
    RecyclerView.Adapter<SurveyQuestionsAdapter.QuestionViewHolder>() {

    inner class QuestionViewHolder(val binding: QuestionItemBinding) :
        ViewHolder(binding.root) {
        /**
         * Owned by the holder and refilled on each dropdown bind; entry 0 is always the hint,
         * which the listener below compares against.
         */
        private val spinnerLabels: MutableList<String> = mutableListOf()
        fun bindDropdownOptions(item: SurveyQuestionModel) {
            // The question's recorded choices are emptied on every bind and come back only when
            // the spinner reports a selection, such as the one from setSelection below.
            selectedList[item.id]?.clear()
            // A dependent question whose options were cleared has none, so its row content stays
            // hidden until setQuestionOptions fills it.
            if (item.options.isEmpty()) {
                binding.llQuestions.hideGone()
                return
            } else {
                binding.llQuestions.makeVisible()
            }
            spinnerLabels.clear()
            binding.etAnswer.visibility = GONE
            binding.vDropdown.visibility = VISIBLE
            var preSelectedPosition: Int = -1
            spinnerLabels.add(itemView.context.getString(R.string.pick_your_option))
            // If several options are flagged selected, the last one wins; flags [false, true,
            // false] give preSelectedPosition 2.
            for ((counter, option) in item.options.withIndex()) {
                // An option with a null name gets an empty label, so each option stays at counter + 1.
                spinnerLabels.add(option.name ?: "")
                if (option.isSelected.isTrue()) {
                    // Spinner position 0 holds the hint, so options start at position 1
                    preSelectedPosition = counter + 1
                }
            }

            // A new adapter is built on each bind over the holder's label list; row 0 is drawn
            // grey and cannot be picked, while the rest are black.
            val adapter = object :
                ArrayAdapter<String>(
                    binding.root.context,
                    android.R.layout.simple_spinner_item,
                    spinnerLabels
                ) {
                override fun getDropDownView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val view: TextView =
                        super.getDropDownView(position, convertView, parent) as TextView
                    if (position == 0) {
                        view.setTextColor(Color.GRAY)
                    } else {
                        view.setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.black
                            )
                        )
                    }
                    return view
                }

                override fun isEnabled(position: Int): Boolean {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return position != 0
                }
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.spinner.adapter = adapter
            // When no option is flagged, this code sets no position.
            if (preSelectedPosition != -1) {
                binding.spinner.setSelection(preSelectedPosition)
            }
        }

        init {
            // Installed once per holder; it reads the row through absoluteAdapterPosition on each
            // call, so it follows whatever question the holder currently shows.
            binding.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    position: Int,
                    p3: Long
                ) {
                    println("onItemsSelected")
                    // Position 0 is the hint and records nothing; an option whose label matches
                    // the hint text is handled the same way.
                    if (p0?.getItemAtPosition(position).toString() == spinnerLabels[0]) {
                        (p1 as TextView).setTextColor(Color.GRAY)
                        return
                    }
                    // Spinner position p maps to option p - 1. Picking position 3 marks option 2
                    // selected and all others unselected, adding that one id to the set and
                    // removing the rest. Options with a null id are marked but not recorded.
                    questionsList[absoluteAdapterPosition].options.forEachIndexed { index, it ->
                        it.isSelected = (index == position - 1)
                        it.id?.let { optionId ->
                            if (it.isSelected) {
                                selectedList[questionsList[absoluteAdapterPosition].id]?.add(
                                    optionId
                                )
                                // Only multi-level dropdowns report the choice onward, naming the
                                // row index just below this one.
                                if (questionsList[absoluteAdapterPosition].type == QuestionType.MULTI_LEVEL_DROPDOWN.value) {
                                    questionsList[absoluteAdapterPosition].let { it1 ->
                                        callback.onDropdownOptionSelected(
                                            it1.id,
                                            optionId,
                                            absoluteAdapterPosition + 1
                                        )
                                    }
                                }
                            } else {
                                selectedList[questionsList[absoluteAdapterPosition].id]?.remove(
                                    optionId
                                )
                            }
                        }
                    }
                    // The set sent may be null when selectedList has no entry for this id.
                    if (questionsList[absoluteAdapterPosition].id.isNotEmpty()) {
                        questionsList[absoluteAdapterPosition].id.let {
                            callback.onAnswerChanged(
                                it ?: "",
                                selectedList[it],
                                null
                            )
                        }
                    }

                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }

            }
        }
    }

    override fun getItemCount(): Int {
        return questionsList.size
    }

    /**
     * The row is rebound with its new options first; then the chain of rows that depend on it is
     * emptied.
     */
    fun setQuestionOptions(position: Int, options: ArrayList<SurveyQuestionOptions>) {
        questionsList[position].options = options
        notifyItemChanged(position)
        clearDependentQuestions(position)
    }

    fun clearDependentQuestions(position: Int) {
        val originalParentId = questionsList[position].id
        var parentId = originalParentId
        var lastIndex = position  // Track the last cleared position

        // Walks forward only while each row's parentId equals the id of the row cleared just
        // before it. With rows 3 (id A), 4 (parent A, id B), 5 (parent B) and 6 (parent C), a call
        // at 3 clears rows 4 and 5, stops at 6, and then calls notifyItemRangeChanged(4, 2). A
        // dependent row not directly below its parent is never reached.
        for (i in position + 1 until questionsList.size) {
            if (questionsList[i].parentId == parentId) {
                // The list is cleared in place, so a dropdown row rebinds with no options and
                // hides itself through bindDropdownOptions.
                questionsList[i].options.clear()
                callback.onQuestionCleared(questionsList[i].id)
                lastIndex = i  // Update lastIndex whenever a question is cleared
                parentId = questionsList[i].id  // Update parentId to the current question's ID
            } else {
                break  // Exit the loop if the next question doesn't match the parentId
            }
        }

        // Notify the adapter of changes only if there were cleared questions
        if (lastIndex > position) {
            callback.onDependentsCleared()  // First callback before notifying the adapter
            notifyItemRangeChanged(position + 1, lastIndex - position)  // Then notify the adapter
        }
    }

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        val item = questionsList[position]

        item?.let { question ->
            if (question.desc != null) {
                holder.binding.tvDesc.text = question.desc
                holder.binding.tvDesc.visibility = View.VISIBLE
            } else {
                holder.binding.tvDesc.visibility = View.GONE
            }
            // Setting the text before appending keeps a rebind from stacking asterisks.
            holder.binding.tvName.text = question.name
            if (question.isRequired == true) {
                val red = SpannableString("*")
                red.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            mContext,
                            R.color.red3
                        )
                    ), 0, red.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                holder.binding.tvName.append(red)
            }

            mContext.resources?.getDimensionPixelSize(R.dimen.ayp_12dp)?.let {
                holder.binding.rvOptions.setPadding(0, 0, it, it)
            }

            // Built on every bind but used only by the options branch, where it lays chips out
            // left to right and wraps them onto new lines.
            val layoutManager = FlexboxLayoutManager(mContext)
            layoutManager.flexDirection = FlexDirection.ROW
            layoutManager.flexWrap = FlexWrap.WRAP
            layoutManager.justifyContent = JustifyContent.FLEX_START

            when {
                item.type == QuestionType.INPUT.value -> {
                    holder.binding.rvOptions.visibility = GONE
                    holder.binding.etAnswer.visibility = VISIBLE
                    holder.binding.vDropdown.visibility = GONE
                    // The watcher of the question this row showed before goes first, so neither the
                    // text set here nor later typing reaches that question.
                    (holder.binding.etAnswer.tag as? TextWatcher)?.let { holder.binding.etAnswer.removeTextChangedListener(it) }

                    item.placeholder?.let { holder.binding.etAnswer.hint = it }
                    item.answerText?.let {
                        holder.binding.etAnswer.setText(it)
                    }
                    // Reports the stored text, or an empty string, on every bind, so the callback
                    // holds an answer even if the user never types; the option set is null for
                    // text questions.
                    question.id?.let { callback.onAnswerChanged(it, null, question.answerText ?: "") }
                    // The row keeps its one watcher in the field's tag.
                    holder.binding.etAnswer.addTextChangedListener(
                        AnswerTextWatcher(
                            question,
                            this
                        ).also { holder.binding.etAnswer.tag = it }
                    )
                }

                item.type == QuestionType.DROPDOWN.value -> {
                    holder.bindDropdownOptions(item)
                }

                item.type == QuestionType.MULTI_LEVEL_DROPDOWN.value -> {
                    holder.bindDropdownOptions(item)
                }

                else -> {
                    holder.binding.etAnswer.visibility = GONE
                    holder.binding.rvOptions.visibility = VISIBLE
                    holder.binding.vDropdown.visibility = GONE
                    // Built only when selectedList has a set for the question; otherwise the
                    // nested list gets a null adapter and shows no options. A fresh adapter is
                    // made on every bind, but it works on item.options and the same set, so
                    // choices survive rebinding.
                    val surveyOptionAdapter = selectedList[item.id]?.let {
                        SurveyOptionsAdapter(
                            mContext = mContext,
                            questionId = question.id,
                            questionType = question.type,
                            options = item.options,
                            selectedOptions = it,
                            preSelected = preSelectedRadio[item.id],
                            callback = callback
                        )
                    }
                    with(holder.binding.rvOptions) {
                        this.layoutManager = layoutManager
                        adapter = surveyOptionAdapter
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        return QuestionViewHolder(
            QuestionItemBinding.inflate(
                LayoutInflater.from(mContext),
                parent,
                false
            )
        )
    }
}
