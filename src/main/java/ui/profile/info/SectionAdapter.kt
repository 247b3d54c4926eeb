/*
 * Shows the profile's sections as numbered, collapsible cards and hands each card's fields to a
 * nested InfoFieldAdapter through SectionViewHolder.bindSubSections. Expansion comes from each
 * InfoAdapterModel's isExpended flag, read only while binding. Header and edit taps go to
 * InfoItemListener with the row position, and a change shows only after that row is bound again.
 * The three flags pass unchanged into every inner adapter, and addEnabled becomes showAddParent.
 */
package ui.profile.info

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.studentprofile.info.InfoAdapterModel
import co.jarvis.seth.R
import app.enums.Constants.YesNoInvalid
import java.util.Locale

class SectionAdapter(
    private val editable: Boolean,
    private val addEnabled: Boolean,
    private val readOnly: Boolean,
    private val sections: ArrayList<InfoAdapterModel>,
    private val listener: InfoItemListener,
    ) : RecyclerView.Adapter<SectionViewHolder>() {

    override fun getItemCount(): Int = sections.size

    /**
     * Lets callers open a section's edit flow by index; it fires the same callback as the edit
     * button.
     */
    fun selectItem(position: Int){
        listener.onEditSectionClicked(sections[position],position)
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {

        val currentItem = sections[position]

        // Numbering starts at 1, so position 0 shows "1".
        holder.order.text = (position + 1).toString()
        holder.sectionName.text = currentItem.sectionNameToShow

        holder.recyclerView.visibility = if (currentItem.isExpended) View.VISIBLE else View.GONE
        // The arrow turns 180 degrees while the section is open and goes back to 0 when it is
        // closed.
        holder.icon.rotation = if (currentItem.isExpended) 180f else 0f

        // The position is captured at bind time, so after inserts or removals without a rebind the
        // callback gets the old index.
        holder.headerLayout.setOnClickListener {
            listener.onSectionHeaderClicked(position)
        }

        // The edit action needs a section that is both editable and expanded; a collapsed section
        // never shows it.
        if (currentItem.isValueEditable == YesNoInvalid.YES.value && currentItem.isExpended) {
            // In section 2 the edit action shows only for a named section that doesn't mention "parent"
            if (currentItem.sectionId == InfoFragment.PARENTS_SECTION && currentItem.sectionName?.lowercase(Locale.getDefault())?.contains("parent") != false) {
                holder.editLayout.visibility = View.GONE
            }
            else {
                holder.editLayout.visibility = View.VISIBLE
            }
        }
        else {
            holder.editLayout.visibility = View.GONE
        }

        holder.editLayout.setOnClickListener {
            listener.onEditSectionClicked(currentItem, position)
        }

        val safeSubSections = currentItem.subSections
        // When subSections is null the holder's inner list is emptied.
        safeSubSections?.let {
            holder.bindSubSections(editable, addEnabled,readOnly, currentItem.sectionId, it, listener,currentItem.sectionFooter)
        } ?: run { holder.recyclerView.adapter = null }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        return SectionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_profile_info_basic_info, parent, false)
        )
    }
}
