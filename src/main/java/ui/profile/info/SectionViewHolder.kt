/*
 * Holds the views of one section card and fills its inner list with the section's fields. Each
 * bindSubSections call drops the fields marked showOnlyOnEdit. It then installs a new
 * InfoFieldAdapter over a fresh list of what remains, so the inner adapter never sees items meant
 * only for edit mode.
 */
package ui.profile.info

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.studentprofile.info.InfoItemModel
import co.classplus.app.data.model.studentprofile.info.SectionFooterData
import co.jarvis.seth.R
import utils.isYes
import java.util.ArrayList

class SectionViewHolder(root: View) : RecyclerView.ViewHolder(root) {

    val rootView: View = root
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val editIcon: ImageView = root.findViewById(R.id.iv_edit)
    val addIcon: ImageView = root.findViewById(R.id.iv_add)
    val editText: TextView = root.findViewById(R.id.tv_edit)
    val editLayout: LinearLayoutCompat = root.findViewById(R.id.editLayout)

    val headerLayout: LinearLayoutCompat = root.findViewById(R.id.layout_header)
    val sectionName: AppCompatTextView = root.findViewById(R.id.sectionName)
    val order: AppCompatTextView = root.findViewById(R.id.order)
    val icon: AppCompatImageView = root.findViewById(R.id.icon)

    init {
        // The inner list doesn't scroll on its own, which leaves scrolling to the outer list.
        recyclerView.isNestedScrollingEnabled = false
    }

    fun bindSubSections(
        editable: Boolean,
        showAddParent: Boolean,
        readOnlyMode: Boolean,
        sectionId: Int,
        subSections: ArrayList<InfoItemModel>,
        listener: InfoItemListener,
        data: SectionFooterData?
    ) {
        // Positions in the inner adapter count only the kept items. Its special handling of rows 0
        // and 1 therefore applies to the first two fields shown, not the first two in subSections.
        val safeSubSections = subSections.filter { !it.showOnlyOnEdit.isYes() }
        // absoluteAdapterPosition is this card's position while it is bound, passed on as the
        // section index for upload taps.
        recyclerView.adapter = InfoFieldAdapter(
            editable,
            showAddParent,
            readOnlyMode,
            sectionId,
            absoluteAdapterPosition,
            ArrayList(safeSubSections),
            listener,
            data
        )
    }
}
