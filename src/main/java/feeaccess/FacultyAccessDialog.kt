/*
 * Shows a fixed alert from string resources whose only button has no listener, so OK just closes
 * it; TAG is the name to show it under in a fragment manager.
 */
package feeaccess

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.jarvis.seth.R

/** Tells a tutor without fee access that the institute's admin gives it. */
class FacultyAccessDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.no_fee_access)
            .setMessage(R.string.ask_admin_for_fee_access)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        const val TAG = "FacultyAccessDialog"
    }
}
