/*
 * Binds one row of the profile edit form and turns every input change into a call to
 * onTextChanged. A text change counts as the person's own only while the field has focus. A focus
 * change is always reported, with its own flag. Dates come from a DatePickerFragment, and
 * documents from the activity's file picker through a balloon. setupRadio and setupDropDown raise
 * settingUp while they fill the inputs, so the changes they cause are not reported.
 */
package co.classplus.app.ui.common.edituserprofile

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import app.enums.Balloon
import app.enums.BalloonFactory
import app.enums.Constants.FormFieldType
import app.profile.InfoItemListener
import co.jarvis.seth.R
import rb.DatePickerFragment
import java.util.Calendar

/**
 * A row of the edit form (item_info_field_edit): the field's title and its input by type (text,
 * date, radio, drop-down, document). What the person enters goes to onTextChanged with the row's
 * position, whether the person entered it, and whether it came from a focus change.
 */
class EditProfileViewHolder(
    view: View,
    val listener: InfoItemListener,
    private val editUserProfile: EditUserProfile,
    private val onTextChanged: (position: Int, text: String, isManualInteraction: Boolean, isFocusChange: Boolean) -> Unit
) : RecyclerView.ViewHolder(view) {

    /**
     * The views are looked up once, when the holder is created, and kept while the holder is
     * recycled.
     */
    private val title: TextView = view.findViewById(R.id.title)
    private val value: EditText = view.findViewById(R.id.value)
    private val mandatory: View = view.findViewById(R.id.mandatory)
    private val date: TextView = view.findViewById(R.id.date)
    private val icon: ImageView = view.findViewById(R.id.icon)
    private val emailInfo: View = view.findViewById(R.id.email_info)
    private val upload: TextView = view.findViewById(R.id.upload_button)
    private val fileIcon: View = view.findViewById(R.id.file_icon)
    private val fileLabel: View = view.findViewById(R.id.file_label)
    private val input: View = view.findViewById(R.id.inputLayout)
    private val radioGroup: RadioGroup = view.findViewById(R.id.radio_group)
    private val dropDown: Spinner = view.findViewById(R.id.drop_down)
    /**
     * Tapping the balloon opens the activity's file chooser. The chosen file's path is reported as
     * the person's own change.
     */
    private val balloon: Balloon = BalloonFactory.create(view.context, view.context.getString(R.string.choose_file_to_upload)).apply {
        anchor = upload
        setOnBalloonClickListener { editUserProfile.pickDocument { file -> report(file.path, true) } }
    }
    /** While the row is being set up, its inputs' changes are not the person's. */
    private var settingUp = false
    /**
     * The placeholder (when there is one) followed by the options; the spinner's positions index
     * this list.
     */
    private var choices = listOf<String>()
    /**
     * Kept only so the check in onItemSelected can tell the placeholder position from real
     * options.
     */
    private var options: List<String>? = null

    init {
        // A programmatic setText while the field has no focus is reported as not the person's.
        value.doAfterTextChanged { report(it.toString(), value.hasFocus()) }
        // Fires both on gaining and on losing focus, and is always reported as the person's
        // change.
        value.setOnFocusChangeListener { _, _ -> report(value.text.toString(), true, true) }
        // Dates can be picked only while the value input is enabled; setFieldType enables it.
        date.setOnClickListener { if (value.isEnabled) pickDate() }
        // The settingUp check ignores check() calls made in setupRadio. NO_ID stands for a group
        // with nothing checked.
        radioGroup.setOnCheckedChangeListener { group, id ->
            if (!settingUp && id != View.NO_ID) report(group.findViewById<RadioButton>(id).text.toString(), true)
        }
        dropDown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // the placeholder is no value
                if (!settingUp && choices[position] != dropDown.tag && position >= choices.size - (options?.size ?: 0)) {
                    dropDown.tag = choices[position]
                    report(choices[position], true)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * A holder that is not laid out has no position, and its changes are dropped.
     */
    private fun report(text: String, isManualInteraction: Boolean, isFocusChange: Boolean = false) {
        if (layoutPosition != RecyclerView.NO_POSITION) onTextChanged(layoutPosition, text, isManualInteraction, isFocusChange)
    }

    /**
     * These accessors expose the row's views so that code outside the holder can bind them.
     */
    fun titleView() = title
    fun valueView() = value
    fun mandatoryView() = mandatory
    fun dateView() = date
    fun iconView() = icon
    fun emailIcon() = emailInfo
    fun uploadButton() = upload
    fun fileIconView() = fileIcon
    fun fileLabelView() = fileLabel
    fun documentBalloon() = balloon
    fun inputLayout() = input
    fun radioGroupView() = radioGroup
    fun dropDownView() = dropDown

    /** Puts the row back to a text input, with the parts of the type's own input shown. */
    fun setFieldType(type: String?) {
        // Rows are recycled, so each type's input is reset here. Otherwise a date, radio or
        // drop-down left over from an earlier row would still show.
        input.visibility = View.VISIBLE
        value.isEnabled = true
        date.visibility = View.GONE
        radioGroup.visibility = View.GONE
        dropDown.visibility = View.GONE
        val document = type == FormFieldType.DOCUMENT_UPLOAD.value
        upload.visibility = if (document) View.VISIBLE else View.GONE
        // For a document row, the file icon and label keep whatever visibility they already have.
        if (!document) {
            fileIcon.visibility = View.GONE
            fileLabel.visibility = View.GONE
        }
    }

    fun setupRadio(options: ArrayList<String>?, selected: String?) {
        // Raised so that the check() calls below are not reported as the person's choices.
        settingUp = true
        radioGroup.removeAllViews()
        options.orEmpty().forEach { option ->
            radioGroup.addView(RadioButton(itemView.context).apply {
                // Each button gets a fresh id, because check() selects by id.
                id = View.generateViewId()
                text = option
            })
            // The button that matches the selected value is the last child just added. If nothing
            // matches, nothing is checked.
            if (option == selected) radioGroup.check(radioGroup.getChildAt(radioGroup.childCount - 1).id)
        }
        settingUp = false
    }

    /** The options under the placeholder (when there is one); key names the field they are for. */
    fun setupDropDown(options: ArrayList<String>?, selected: String?, key: String?, placeholder: String) {
        // Covers the adapter swap and setSelection below, which can fire onItemSelected.
        settingUp = true
        this.options = options
        // With placeholder "Choose" and options A and B, choices is Choose, A, B. With an empty
        // placeholder it is just A, B.
        choices = (if (placeholder.isEmpty()) listOf() else listOf(placeholder)) + options.orEmpty()
        dropDown.contentDescription = key
        dropDown.adapter = ArrayAdapter(itemView.context, android.R.layout.simple_spinner_item, choices)
        // Starts as the held value, or the placeholder when nothing is held, so that the same
        // value is not reported back.
        dropDown.tag = selected ?: placeholder
        // A null or unknown value gives index -1, which becomes 0: the placeholder, or else the
        // first option.
        dropDown.setSelection(choices.indexOf(selected).coerceAtLeast(0), false)
        settingUp = false
    }

    /** The field's date (yyyy-MM-dd), picked from a calendar that opens on the one it holds. */
    private fun pickDate() {
        // Text in yyyy-MM-dd form gives three numbers. Anything else opens the calendar on today.
        val parts = date.text.split("-").mapNotNull { it.toIntOrNull() }
        val calendar = Calendar.getInstance()
        DatePickerFragment().apply {
            setTitle(title.text.toString())
            // Calendar months start at 0, so a stored month of 4 is passed as 3.
            if (parts.size == 3) setDate(parts[0], parts[1] - 1, parts[2])
            else setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            setOnDateSetListener { y, m, d ->
                val picked = "%04d-%02d-%02d".format(y, m + 1, d)
                date.text = picked
                // The text view is updated before the change is reported, so the row shows the
                // picked date at once.
                report(picked, true)
            }
        }.show(editUserProfile.supportFragmentManager, DatePickerFragment.TAG)
    }
}
