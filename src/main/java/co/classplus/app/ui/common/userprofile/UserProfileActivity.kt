package co.classplus.app.ui.common.userprofile

import android.os.Bundle
import co.classplus.app.ClassplusApplication
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A user's profile; opened with no extras, it is the signed-in user's. */
class UserProfileActivity : PlainActivity(R.string.profile) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.detailText.text = (application as ClassplusApplication).apiService.session?.get("name")?.asString
    }
}
