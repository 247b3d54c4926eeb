package app.profile

import co.classplus.app.data.model.studentprofile.info.InfoItemModel

/** What the edit form's rows (EditProfileAdapter) ask of the screen that holds them. */
interface InfoItemListener {
    /** A document field's file: a held one opens, a chosen one is uploaded. */
    fun onDocumentClick(item: InfoItemModel)

    /** A field's value was written back; by the person's own edit when isManualInteraction. */
    fun onFieldChanged(position: Int, item: InfoItemModel, isManualInteraction: Boolean)
}
