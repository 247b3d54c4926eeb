/*
 * Binds the field rows of one profile section inside a RecyclerView, one row per InfoItemModel in
 * subSections, and turns taps into InfoItemListener callbacks. onCreateViewHolder inflates
 * item_info_field, and the holder looks up its views once. onBindViewHolder first resets a
 * recycled row, then picks one of two layouts: parent rows when the section is
 * InfoFragment.PARENTS_SECTION and the item type is PARENT, and field rows for everything else.
 * The private click handlers read the bound item from their closures and forward its id, value or
 * type to the listener, while the upload button reads the item at tap time. The constructor flags
 * and the footer stay fixed for the adapter's life.
 */
package ui.profile.info

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.studentprofile.info.InfoItemModel
import co.classplus.app.data.model.studentprofile.info.SectionFooterData
import co.jarvis.seth.R
import utils.isNotEmpty
import utils.isYes
import app.enums.Constants.FormFieldType
import app.enums.CountFormatter
import app.enums.ImageLoader
import java.io.File
import java.util.HashMap

/**
 * sectionIndex is passed back with document upload taps so the listener knows which section the
 * file belongs to. editable, showAddParent and readOnlyMode only change which contact icons and
 * parent entries show. The adapter reads subSections by position on every bind.
 */
class InfoFieldAdapter(
    private val editable: Boolean,
    private val showAddParent: Boolean,
    private val readOnlyMode: Boolean,
    private val sectionId: Int,
    private val sectionIndex: Int,
    private val subSections: ArrayList<InfoItemModel>,
    private val listener: InfoItemListener,
    private val sectionFooter: SectionFooterData?
) : RecyclerView.Adapter<InfoFieldAdapter.InfoFieldViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoFieldViewHolder {
        return InfoFieldViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_info_field, parent, false)
        )
    }

    /**
     * Sends eventName to Analytics with a single screen_name entry; onCallClick calls it before it
     * forwards the call tap.
     */
    fun logProfileEvent(eventName: String, context: Context) {
        val hashMap = HashMap<String, Any>()
        hashMap["screen_name"] = "user_profile_screen"
        Analytics.track(eventName,hashMap,context)
    }

    override fun getItemCount(): Int = subSections.size

    /**
     * Each child view is looked up once per inflated row, so binds only set state on views already
     * found.
     */
    inner class InfoFieldViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val llMain = root.findViewById<LinearLayoutCompat>(R.id.llMain)
        val titleView = root.findViewById<AppCompatTextView>(R.id.title)
        val valueView = root.findViewById<AppCompatEditText>(R.id.value)
        val dataLayout = root.findViewById<LinearLayout>(R.id.ll_data)
        val messageView = root.findViewById<TextView>(R.id.tv_message)
        val addParentLayout = root.findViewById<LinearLayout>(R.id.ll_add_parent)
        val listIcon = root.findViewById<AppCompatImageView>(R.id.list_icon)
        val userIcon = root.findViewById<ImageView>(R.id.user_icon)
        val actionsLayout = root.findViewById<LinearLayoutCompat>(R.id.llActions)
        val mailIcon = root.findViewById<AppCompatImageView>(R.id.iv_mail)
        val callIcon = root.findViewById<AppCompatImageView>(R.id.iv_call)
        val smsIcon = root.findViewById<AppCompatImageView>(R.id.iv_sms)
        val moreIcon = root.findViewById<AppCompatImageView>(R.id.iv_more)
        val uploadButton = root.findViewById<AppCompatButton>(R.id.documentUploadButton)
        val inputLayout: LinearLayoutCompat = root.findViewById(R.id.inputLayout)
        val footerView = root.findViewById<TextView>(R.id.sectionFooter)

        init {
            // This listener is set once per holder, so it reads adapterPosition at tap time to
            // pass the item now bound to this row, not the one bound when the holder was created.
            uploadButton.setOnClickListener {
                listener.onDocumentUploadClicked(sectionIndex,subSections[adapterPosition])
            }
        }

        /**
         * Hides both the action icons and the upload button, then shows exactly one of them: the
         * upload button for DOCUMENT_UPLOAD, and the actions strip for any other type, including
         * null.
         */
        fun bindType(type: String?) {
            actionsLayout.visibility = View.GONE
            uploadButton.visibility = View.GONE
            when (type) {
                FormFieldType.DOCUMENT_UPLOAD.value -> uploadButton.visibility = View.VISIBLE
                else  -> actionsLayout.visibility = View.VISIBLE
            }
        }
    }

    override fun onBindViewHolder(holder: InfoFieldViewHolder, position: Int) {

        val data = subSections[position]
        // A recycled view starts as a plain row: shown with its data, without the message, the
        // add-parent entry, the mail icon or the footer, and without the taps of its last row.
        holder.itemView.visibility = View.VISIBLE
        holder.dataLayout.visibility = View.VISIBLE
        holder.messageView.visibility = View.GONE
        holder.addParentLayout.visibility = View.GONE
        holder.mailIcon.visibility = View.GONE
        holder.footerView.visibility = View.GONE
        holder.itemView.setOnClickListener(null)
        holder.userIcon.setOnClickListener(null)
        holder.titleView.text = data.subSectionName
        holder.valueView.isEnabled = false

        // An empty or null value shows a row of underscores in a lighter color as a placeholder.
        // Text and color are both set on each bind, so a recycled row never keeps its old look.
        if (!TextUtils.isEmpty(data.value)) {
            holder.valueView.setText(data.value)
            holder.valueView.setTextColor(Color.parseColor("#D9000000"))
        } else {
            holder.valueView.setText("_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _")
            holder.valueView.setTextColor(Color.parseColor("#E5E5E5"))
        }

        holder.bindType(data.type)
        // Document rows show only the upload button, so the value field is hidden. Every other
        // type shows it again, because a recycled row may come from a document row.
        if (data.type == FormFieldType.DOCUMENT_UPLOAD.value)
            holder.valueView.visibility = View.GONE
        else
            holder.valueView.visibility = View.VISIBLE


        // Only the last row carries the section footer.
        if (position == itemCount - 1) {
            // A missing color falls back to a fixed default string. A color string that
            // Color.parseColor can't read makes it throw while binding.
            if (sectionFooter != null) {
                holder.footerView.visibility = View.VISIBLE
                holder.footerView.text = sectionFooter.text
                holder.footerView.setTextColor(Color.parseColor(sectionFooter.textColor ?: "#FFFFFF"))
                holder.footerView.setBackgroundColor(Color.parseColor(sectionFooter.backgroundColor ?: "#FFFFFF"))
            }else{
                holder.footerView.visibility = View.GONE
            }
        }

        // A row takes the parent layout only when the item is of type PARENT inside the parents
        // section. A PARENT item in any other section takes the field-row branch below.
        if (sectionId == InfoFragment.PARENTS_SECTION && data.type == FormFieldType.PARENT.value) {
            holder.moreIcon.visibility = View.VISIBLE
            // Contact icons need at least one of value or value2 and an editable item. For
            // example, with value empty, value2 set and the item editable, the more and sms icons
            // stay visible but the call icon hides, because the call uses value.
            if ((!data.value.isNotEmpty() && !data.value2.isNotEmpty()) || !data.isValueEditable.isYes()) {
                holder.callIcon.visibility = View.GONE
                holder.smsIcon.visibility = View.GONE
                holder.moreIcon.visibility = View.GONE
            } else {
                holder.callIcon.visibility = if (data.value.isNotEmpty()) View.VISIBLE else View.GONE
                // The call goes out with value; value2 only decides whether the icons show.
                holder.callIcon.setOnClickListener { onMobileClick(holder, data) }
                holder.smsIcon.visibility = View.VISIBLE
                // A tap on the sms icon here goes to onEditClick, which asks the listener to edit
                // this parent.
                holder.smsIcon.setOnClickListener { onEditClick(holder,data) }
            }
            // This listener is set even when the icon was just hidden; a view that is gone gets no
            // taps.
            holder.moreIcon.setOnClickListener { onRemoveClick(holder, data) }
            holder.titleView.textSize = 16f
            holder.titleView.setTextColor(Color.parseColor("#D9000000"))
            holder.valueView.textSize = 14f
            holder.valueView.setTextColor(Color.parseColor("#90000000"))
            holder.listIcon.visibility = View.GONE
            holder.userIcon.visibility = View.VISIBLE
            holder.userIcon.setOnClickListener { onParentClick(holder, data) }
            ImageLoader.loadProfile(holder.userIcon, data.iconUrl, data.subSectionName)
            // Only the first two parent rows get special layouts. Row 0 shows a message when it is
            // empty, and row 1 shows the add-parent entry when it is empty. Rows from 2 on show
            // their data.
            when (position) {
                0 -> {
                    if (!data.value.isNotEmpty() && !data.value2.isNotEmpty()) {
                        holder.dataLayout.visibility = View.GONE
                        holder.addParentLayout.visibility = View.GONE
                        holder.messageView.visibility = View.VISIBLE
                        // When showAddParent is true, the message text isn't set here, so the row
                        // shows whatever text the view already holds.
                        if (!showAddParent) {
                            holder.messageView.text = ClassplusApplication.appContext.getString(R.string.no_parents_added)
                        }
                    } else {
                        holder.dataLayout.visibility = View.VISIBLE
                        holder.messageView.visibility = View.GONE
                        holder.addParentLayout.visibility = View.GONE
                    }
                }

                1 -> {
                    if (!data.value.isNotEmpty() && !data.value2.isNotEmpty()) {
                        if (showAddParent) {
                            holder.dataLayout.visibility = View.GONE
                            holder.messageView.visibility = View.GONE
                            holder.addParentLayout.visibility = View.VISIBLE
                        } else {
                            // The row's view is hidden, but it keeps its place in the list.
                            holder.itemView.visibility = View.GONE
                        }
                    } else {
                        holder.dataLayout.visibility = View.VISIBLE
                        holder.addParentLayout.visibility = View.GONE
                        holder.messageView.visibility = View.GONE
                    }
                }
            }
            // This listener is set on every parent row. onEditableClick shows a toast instead of
            // the add callback when the item isn't editable.
            holder.addParentLayout.setOnClickListener { onEditableClick(holder, data) }
        } else {
            holder.moreIcon.visibility = View.GONE
            holder.titleView.textSize = 14f
            holder.titleView.setTextColor(Color.parseColor("#90000000"))
            holder.valueView.textSize = 16f
            // Every field row can be tapped, but onStudentClick acts only for STUDENT items.
            holder.itemView.setOnClickListener { onStudentClick(holder, data) }
            holder.listIcon.visibility = View.VISIBLE
            holder.userIcon.visibility = View.GONE
            holder.callIcon.visibility = View.GONE
            holder.smsIcon.visibility = View.GONE
            // Without an icon URL, the list icon becomes INVISIBLE, which keeps its space in the
            // layout, unlike GONE.
            if (CountFormatter.isTextNotEmpty(data.iconUrl)) {
                holder.listIcon.visibility = View.VISIBLE
                ImageLoader.loadImage(holder.listIcon,data.iconUrl,
                    ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_user))
            }
            else {
                holder.listIcon.visibility = View.INVISIBLE
            }
            when(data.type) {
                FormFieldType.EMAIL.value -> {
                    // The mail icon hides only in section id 1, when the screen is read-only or
                    // when adding parents is on but editing is off. For example, sectionId 1 with
                    // readOnlyMode false, showAddParent true and editable false gives false ||
                    // (true && true), so the icon hides. In any other section it shows.
                    if (sectionId == 1 && (readOnlyMode || (showAddParent && !editable))) {
                        holder.mailIcon.visibility = View.GONE
                    }
                    else {
                        holder.mailIcon.visibility = View.VISIBLE
                    }
                    holder.mailIcon.setOnClickListener { onEmailClick(holder, data) }
                }
                FormFieldType.MOBILE.value -> {
                    // The same rule as for email applies here. For example, with sectionId 1 and
                    // readOnlyMode true, both the call and sms icons hide and get no new
                    // listeners.
                    if (sectionId == 1 && (readOnlyMode || (showAddParent && !editable))) {
                        holder.callIcon.visibility = View.GONE
                        holder.smsIcon.visibility = View.GONE
                    }
                    else {
                        holder.callIcon.visibility = View.VISIBLE
                        holder.callIcon.setOnClickListener { onCallClick(holder,data) }
                        holder.smsIcon.visibility = View.VISIBLE
                        holder.smsIcon.setOnClickListener { onSmsClick(holder,data) }
                    }
                }
                FormFieldType.DOCUMENT_UPLOAD.value -> {
                    // The button reads view_file when value is a valid URL or the path of an
                    // existing file, and upload_file otherwise. A null value becomes the text
                    // "null" through toString and is checked as a relative path.
                    if (URLUtil.isValidUrl(data.value) || File(data.value.toString()).exists())  {
                        holder.uploadButton.text = ClassplusApplication.appContext.getString(R.string.view_file)
                        holder.uploadButton.visibility = View.VISIBLE
                    }
                    else {
                        holder.uploadButton.text = ClassplusApplication.appContext.getString(R.string.upload_file)
                        holder.uploadButton.visibility = View.VISIBLE
                    }
                }

                // Student rows swap the list icon for the profile icon, passing value where parent
                // rows pass subSectionName.
                FormFieldType.STUDENT.value -> {
                    holder.listIcon.visibility = View.GONE
                    holder.userIcon.visibility = View.VISIBLE
                    ImageLoader.loadProfile(holder.userIcon, data.iconUrl, data.value)
                }
            }
        }
    }

    private fun onStudentClick(holder: InfoFieldViewHolder, data: InfoItemModel) {
        if (data.type == FormFieldType.STUDENT.value) {
            listener.onUserClicked(data.id)
        }
    }

    /**
     * A tap on a parent's avatar opens the user only for editable items; for other items it does
     * nothing.
     */
    private fun onParentClick(holder: InfoFieldViewHolder, data: InfoItemModel) {
        if (data.isValueEditable.isYes()) {
            listener.onUserClicked(data.id)
        }
    }

    private fun onEditableClick(holder: InfoFieldViewHolder, data: InfoItemModel) {
        if (data.isValueEditable.isYes()) {
            listener.onAddParentClicked()
        }
        else {
            Toast.makeText(holder.itemView.context,holder.itemView.context.getString(R.string.faculty_access_error),Toast.LENGTH_SHORT).show()
        }
    }

    private fun onRemoveClick(holder: InfoFieldViewHolder, data: InfoItemModel) {
        listener.onParentMoreClicked(data)
    }

    private fun onEditClick(holder: InfoFieldViewHolder, data: InfoItemModel) {
        listener.onEditParentClicked(data)
    }

    /**
     * Parent rows use this for their call icon. Unlike onCallClick, it logs no analytics event.
     */
    private fun onMobileClick(holder: InfoFieldViewHolder, data: InfoItemModel) {
        listener.onContactActionClicked(FormFieldType.MOBILE.value,data.value)
    }

    private fun onCallClick(holder: InfoFieldViewHolder, data: InfoItemModel) {
        logProfileEvent("profile_call_click",holder.itemView.context)
        listener.onContactActionClicked(FormFieldType.MOBILE.value,data.value)
    }

    /**
     * It sends the SMS type with the same value the call action uses, so the listener tells the
     * actions apart by type.
     */
    private fun onSmsClick(holder: InfoFieldViewHolder, data: InfoItemModel) {
        listener.onContactActionClicked(FormFieldType.SMS.value,data.value)
    }

    /**
     * This handler is set only on EMAIL rows, so type is non-null here and is passed through as
     * the action type.
     */
    private fun onEmailClick(holder: InfoFieldViewHolder, data: InfoItemModel) {
        listener.onContactActionClicked(data.type!!,data.value)
    }
}
