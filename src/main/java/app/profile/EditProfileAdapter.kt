/*
 * Binds a list of profile field models to editable rows and writes edits back into that same list.
 * Each bind fills in the title, value, mandatory marker, icon and editability, then configures the
 * row by field type: upload button, radio group, date view, drop-down or a text field with a
 * matching input type. Edits come back through the lambda handed to each holder in
 * onCreateViewHolder. A focus change only records the text, which getTrimmedInputText later
 * returns. Any other change updates the model in place, keeps an existing file value, and notifies
 * the listener.
 */
package app.profile

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.enums.BalloonFactory
import app.enums.Constants
import app.enums.ImageLoader
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.studentprofile.info.InfoItemModel
import co.classplus.app.ui.common.edituserprofile.EditProfileViewHolder
import co.classplus.app.ui.common.edituserprofile.EditUserProfile
import co.jarvis.seth.R
import utils.isNotEmpty
import utils.toVisibleOrGone
import java.io.File

class EditProfileAdapter(
    private val subSections: ArrayList<InfoItemModel>,
    val listener: InfoItemListener,
    private val editUserProfile: EditUserProfile,
) :
    RecyclerView.Adapter<EditProfileViewHolder>() {

    /**
     * Holds the holder most recently created, not the one most recently bound.
     */
    var viewHolder : EditProfileViewHolder ?= null
    /**
     * Text from the latest focus change in any row; it starts empty.
     */
    private var inputText = ""

    /**
     * Only leading and trailing whitespace is removed.
     */
    fun getTrimmedInputText(): String {
        return inputText.trim()
    }

    override fun getItemCount(): Int {
        return subSections.size
    }

    override fun onBindViewHolder(holder: EditProfileViewHolder, position: Int) {
        val subSection = subSections[position]
        holder.titleView().text = subSection.subSectionName
        // Both the text field and the date view receive the value; the type branch below decides
        // which one is visible.
        holder.valueView().setText(subSection.value)
        holder.mandatoryView().visibility =
            if (subSection.isMandatory == Constants.YesNoInvalid.YES.value) View.VISIBLE else View.GONE
        holder.dateView().setText(subSection.value)



        holder.dateView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_calendar, 0)

        holder.setFieldType(subSection.type)

        ImageLoader.loadImage(
            holder.iconView(),
            subSection.iconUrl,
            ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_edit)
        )


        // Only 0 disables the field and shows the disabled background; any other value gets the
        // outline background.
        if (subSection.isValueEditable == 0) {
            holder.valueView().isEnabled = false
            holder.valueView().setBackgroundResource(R.drawable.shape_rectangle_disabled)
        } else {
            holder.valueView().setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
        }
        // Padding is set after the background because a background drawable with its own padding
        // can replace the view's padding.
        val hPad = ClassplusApplication.appContext.resources.getDimension(R.dimen.ayp_16dp).toInt()
        val vPad = ClassplusApplication.appContext.resources.getDimension(R.dimen.ayp_12dp).toInt()

        holder.valueView().setPadding(hPad, vPad, hPad, vPad)


        // The icon is shown only when the field key equals NEW_EMAIL_ID, ignoring case.
        holder.emailIcon().visibility =
            subSection.key?.equals(Constants.BankDetailField.NEW_EMAIL_ID.value, ignoreCase = true).toVisibleOrGone()
        holder.emailIcon().setOnClickListener {
            BalloonFactory.create(
                holder.itemView.context,
                holder.itemView.context.getString(R.string.new_email_id_is_required_msg)
            ).showAlignBottom(holder.emailIcon())
        }
        if(subSection.type == Constants.FormFieldType.DOCUMENT_UPLOAD.value) {
            // showUpload is true when the value is neither a valid URL nor a path to an existing
            // file; a value naming an existing local file gives false and the view-file label.
            val showUpload = !URLUtil.isValidUrl(subSection.value) && !File(subSection.value.toString()).exists()
            val buttonText = if(showUpload) ClassplusApplication.appContext.getString(R.string.upload) else ClassplusApplication.appContext.getString(
                R.string.view_file
            )
            holder.uploadButton().text = buttonText
            // The button stays enabled when there is a file to view; in upload mode it is enabled
            // only for editable fields.
            holder.uploadButton().isEnabled = !showUpload || subSection.isValueEditable == 1
            if(!subSection.value.isNullOrEmpty() && subSection.isValueEditable == 1) {
                holder.fileIconView().visibility = View.VISIBLE
                holder.fileLabelView().visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the icon's and label's space in the layout, so rows keep the
                // same height.
                holder.fileIconView().visibility = View.INVISIBLE
                holder.fileLabelView().visibility = View.INVISIBLE
            }
            holder.uploadButton().setOnClickListener {
                // The checks are repeated at click time because the row's value may have changed
                // through the edit callback since binding.
                if(!subSection.value.isNullOrEmpty()  && (URLUtil.isValidUrl(subSection.value) || File(subSection.value.toString()).exists())) {
                    listener.onDocumentClick(subSection)
                } else {
                    holder.documentBalloon().show()
                }
            }
        } else if(subSection.type == Constants.FormFieldType.RADIO.value) {
            // A non-editable radio field keeps the plain text field.
            if(subSection.isValueEditable == 1) {
                holder.inputLayout().visibility = View.GONE
                holder.radioGroupView().visibility = View.VISIBLE
                holder.setupRadio(subSection.options,subSection.value)
            }
        } else if(subSection.type == Constants.FormFieldType.EMAIL.value) {
            holder.valueView().inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            if(subSection.placeHolder.isNotEmpty()) holder.valueView().hint = subSection.placeHolder
        } else if(subSection.type == Constants.FormFieldType.DATE.value) {
            holder.inputLayout().visibility = View.GONE
            holder.dateView().visibility = View.VISIBLE
        } else if(subSection.type == Constants.FormFieldType.NUMBER.value) {
            if(subSection.placeHolder.isNotEmpty()) holder.valueView().hint = subSection.placeHolder
            holder.valueView().inputType = InputType.TYPE_CLASS_NUMBER
        }
        else if(subSection.type == Constants.FormFieldType.PERCENT.value) {
            if(subSection.placeHolder.isNotEmpty()) holder.valueView().hint = subSection.placeHolder
            // The decimal flag lets percent values such as 72.5 be entered.
            holder.valueView().inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else if(subSection.type == Constants.FormFieldType.MOBILE.value) {
            if(subSection.placeHolder.isNotEmpty()) holder.valueView().hint = subSection.placeHolder
            holder.valueView().inputType = InputType.TYPE_CLASS_NUMBER
        } else if (subSection.type == Constants.FormFieldType.DROP_DOWN.value) {
            holder.inputLayout().visibility = View.GONE
            holder.dropDownView().visibility = View.VISIBLE
            // A null placeholder is passed as an empty string.
            holder.setupDropDown(subSection.options,subSection.value,subSection.key,subSection.placeHolder ?: "")
        } else {
            // Any unrecognised type falls back to plain text input.
            holder.valueView().inputType = InputType.TYPE_CLASS_TEXT
            if(subSection.placeHolder.isNotEmpty()) holder.valueView().hint = subSection.placeHolder
        }


    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditProfileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_info_field_edit, parent, false)
        val holder = EditProfileViewHolder(view, listener, editUserProfile) { position, text, isManualInteraction, isFocusChange ->
            if (isFocusChange) {
                inputText = text
            } else if (subSections[position].value != text) {

                val previousText = subSections[position].value
                // For example, previous value notes.pdf and typed text x: the value becomes x,
                // then goes back to notes.pdf. The match is case-sensitive, so notes.PDF would be
                // replaced.
                subSections[position].value = text
                previousText?.let {
                    // an existing file value is kept instead of the typed text
                    if (it.endsWith(".jpg") || it.endsWith(".png") ||
                        it.endsWith(".pdf") || it.endsWith(".doc") ||
                        it.endsWith(".ppt") || it.endsWith(".xls") ||
                        it.endsWith(".txt") || it.endsWith(".gif") ||
                        it.endsWith(".m4a") || it.endsWith(".mp4")) {
                        subSections[position].value = previousText
                    }
                }

                // Called for every non-focus change that differs from the stored value, even when the
                // old file value was restored.
                listener.onFieldChanged(position, subSections[position], isManualInteraction)
            }
        }
        // Overwritten on each creation, so only the latest holder is kept.
        viewHolder = holder
        return holder

    }

}
