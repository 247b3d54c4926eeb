/*
 * Builds its whole view in code as a RecyclerView, fills it from the hosting UserProfileActivity's
 * profile and edit flag, and handles the adapter's callbacks itself. It must be hosted by
 * UserProfileActivity.
 */
package app.profile.batch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.ui.common.userprofile.UserProfileActivity
import co.jarvis.seth.R

/** The profile's batches page: each batch with the student's progress; a row's details in a dialog. */
class BatchesFragment : Fragment(), BatchProgressAdapter.Callback {

    lateinit var adapter: BatchProgressAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast throws a ClassCastException when any other activity hosts this fragment.
        val host = requireActivity() as UserProfileActivity
        adapter = BatchProgressAdapter(host.isEditable)
        adapter.registerCallback(this)
        // A profile that is null or has no batches gives an empty list.
        adapter.updateItems(host.profile?.batches ?: ArrayList())
        (view as RecyclerView).adapter = adapter
    }

    /**
     * Result callbacks are accepted and ignored.
     */
    override fun onResult(finished: Boolean, name: String) = Unit

    /**
     * Pending arrives already formatted as a string, so it goes into the message as given.
     */
    override fun onDetails(batchId: Int, batchName: String, submitted: Int, pending: String) {
        AlertDialog.Builder(requireContext()).setTitle(batchName)
            .setMessage(getString(R.string.batch_tests_details, submitted, pending))
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
