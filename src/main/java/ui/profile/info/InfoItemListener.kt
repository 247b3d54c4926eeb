package ui.profile.info

import co.classplus.app.data.model.studentprofile.info.InfoAdapterModel
import co.classplus.app.data.model.studentprofile.info.InfoItemModel

/** What the profile's info rows ask of the page that holds them. */
interface InfoItemListener {
    /**
     * position indexes the page's sections list.
     */
    fun onSectionHeaderClicked(position: Int)

    fun onEditSectionClicked(item: InfoAdapterModel, position: Int)

    /**
     * sectionIndex indexes the sections; a valid URL value opens, anything else edits that
     * section.
     */
    fun onDocumentUploadClicked(sectionIndex: Int, item: InfoItemModel)

    /**
     * A null id is ignored.
     */
    fun onUserClicked(id: Int?)

    fun onAddParentClicked()

    fun onParentMoreClicked(item: InfoItemModel)

    fun onEditParentClicked(item: InfoItemModel)

    /** A contact action (Constants.FormFieldType: EMAIL, MOBILE, SMS) on a value. */
    fun onContactActionClicked(type: String, value: String?)
}
