package co.classplus.app.data.model.studentprofile.info

/** A section of the profile's info: its fields and whether it is open. */
class InfoAdapterModel(
    val sectionId: Int = 0,
    val sectionName: String? = null,
    val sectionNameToShow: String? = null,
    var isExpended: Boolean = false,
    val isValueEditable: Int? = null,
    val subSections: ArrayList<InfoItemModel>? = null,
    val sectionFooter: SectionFooterData? = null
)

/** A field of a section: its title, value and kind (Constants.FormFieldType); a parent row's user. */
class InfoItemModel(
    val id: Int? = null,
    val subSectionName: String? = null,
    val key: String? = null,
    val type: String? = null,
    var value: String? = null,
    val value2: String? = null,
    val iconUrl: String? = null,
    val isValueEditable: Int? = null,
    val showOnlyOnEdit: Int? = null,
    // the edit form (app.profile.EditProfileAdapter): a required field, a radio's or drop-down's choices, an empty field's hint
    val isMandatory: Int? = null,
    val options: ArrayList<String>? = null,
    val placeHolder: String? = null
)

/** The coloured note under a section's last field. */
class SectionFooterData(val text: String? = null, val textColor: String? = null, val backgroundColor: String? = null)
