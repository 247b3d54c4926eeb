/*
 * Shows the host UserProfileActivity's profile sections in a plain RecyclerView through a
 * SectionAdapter. Each row action the adapter reports becomes a host call or an outside intent.
 * Sections are read from the host's profile on every access, so expanding a header flips the flag
 * on the host's own section object and redraws only that row. Section edits, uploads of documents
 * without a link and every parent action go to host.editSection with a section id. Contact actions
 * and user taps start activities.
 */
package ui.profile.info

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.enums.Constants.FormFieldType
import app.enums.Logger
import co.classplus.app.data.model.studentprofile.info.InfoAdapterModel
import co.classplus.app.data.model.studentprofile.info.InfoItemModel
import co.classplus.app.ui.common.userprofile.UserProfileActivity

/** The profile's info page: its numbered sections, and what their rows ask for. */
class InfoFragment : Fragment(), InfoItemListener {

    /**
     * Casts on each access, so the fragment must sit in a UserProfileActivity or this throws.
     */
    private val host get() = requireActivity() as UserProfileActivity
    /**
     * Read anew at each use. With no profile, each access gets a new empty list.
     */
    private val sections get() = host.profile?.sections ?: ArrayList()
    lateinit var adapter: SectionAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = showSections()

    /** The profile's sections as the host holds them now. */
    fun showSections() {
        // Builds a new adapter on every call from the host's current flags and sections, and
        // replaces the list's adapter with it.
        adapter = SectionAdapter(host.isEditable, host.canAddParent, host.isReadOnly, sections, this)
        (requireView() as RecyclerView).adapter = adapter
    }

    override fun onSectionHeaderClicked(position: Int) {
        // Flips the flag on the section object the host holds, then redraws only that row so the
        // adapter binds the new state.
        sections[position].isExpended = !sections[position].isExpended
        adapter.notifyItemChanged(position)
    }

    override fun onEditSectionClicked(item: InfoAdapterModel, position: Int) = host.editSection(item.sectionId)

    /** A held document opens; a missing one is uploaded from the section's edit form. */
    override fun onDocumentUploadClicked(sectionIndex: Int, item: InfoItemModel) {
        // A value that is a valid URL is opened. Anything else, null included, leads to editing
        // the section at sectionIndex.
        if (URLUtil.isValidUrl(item.value)) Logger.openLink(requireContext(), item.value!!)
        else host.editSection(sections[sectionIndex].sectionId)
    }

    override fun onUserClicked(id: Int?) {
        // A null id starts nothing.
        id?.let { startActivity(UserProfileActivity.createIntent(requireContext(), it)) }
    }

    /**
     * Every parent action, whether add, more or edit, opens the edit form of PARENTS_SECTION,
     * whatever item is given.
     */
    override fun onAddParentClicked() = host.editSection(PARENTS_SECTION)

    override fun onParentMoreClicked(item: InfoItemModel) = host.editSection(PARENTS_SECTION)

    override fun onEditParentClicked(item: InfoItemModel) = host.editSection(PARENTS_SECTION)

    override fun onContactActionClicked(type: String, value: String?) {
        // MOBILE dials the value, SMS opens a message to it, and any other type, EMAIL among them,
        // opens a mail to it.
        val intent = when (type) {
            FormFieldType.MOBILE.value -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:$value"))
            FormFieldType.SMS.value -> Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$value"))
            else -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$value"))
        }
        startActivity(intent)
    }

    companion object {
        /** The section of a student's parents. */
        const val PARENTS_SECTION = 2
    }
}
