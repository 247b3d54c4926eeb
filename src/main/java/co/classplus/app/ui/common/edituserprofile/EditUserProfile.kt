package co.classplus.app.ui.common.edituserprofile

import android.content.Context
import android.content.Intent
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** The edit form of a profile's section: the user's id and the section's. */
class EditUserProfile : PlainActivity(R.string.edit_profile) {
    companion object {
        const val PARAM_USER_ID = "PARAM_USER_ID"
        const val PARAM_SECTION_ID = "PARAM_SECTION_ID"

        fun createIntent(context: Context, userId: Int?, sectionId: Int): Intent = Intent(context, EditUserProfile::class.java)
            .putExtra(PARAM_USER_ID, userId ?: -1).putExtra(PARAM_SECTION_ID, sectionId)
    }
}
