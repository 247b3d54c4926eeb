/*
 * Every action goes from a button to the presenter. The presenter answers through the BatchView
 * callbacks here, which redraw the screen and, where the server changed the batch, post a
 * BatchUpdatedEvent on the app's RxBus. onCreate injects before attachView and fetches the
 * settings last; onBatchSettingsFetched then draws the name, archive state, permission switches,
 * co-owner rows and tabs. isArchived decides what the archive button asks for. permissionValues
 * keeps each requested permission value until its success or failure callback sets the switch. An
 * error shows the inline error layout, and retry hides it and repeats the presenter's last
 * request.
 */
package co.classplus.app.ui.tutor.batchdetails.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import app.itemtouch.ItemTouchCallback
import app.soldanix.SoldaNixAdapter
import batch.presenter.BatchPresenterContract
import batch.presenter.BatchView
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.batch.list.BatchCoownerSettings.PERMISSIONS
import co.classplus.app.data.model.batch.settings.BatchSettingsModel
import co.classplus.app.data.model.batch.settings.SoldaNixOrderSettings.SoldaNixBaseModel.SoldaNixModel
import co.classplus.app.data.model.batchV2.ArchiveBatchesResponse
import co.classplus.app.ui.base.BaseAppActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityBatchSettingsBinding
import co.jarvis.seth.databinding.ItemBatchCoownerBinding
import events.BatchUpdatedEvent
import utils.showToast
import javax.inject.Inject

/**
 * A batch's settings, for its owner (deeplink screen BATCH_SETTINGS, the batch code in paramOne):
 * archive or unarchive it, delete it, remove its co-owners and set what they may do, and order and
 * switch its tabs ([SoldaNixAdapter]), each through [BatchPresenterContract]. A failed call offers a retry.
 * Each change that the server makes is posted as [BatchUpdatedEvent], so an open batch details fetches it.
 */
class BatchSettingsActivity : BaseAppActivity(), BatchView {

    @Inject
    lateinit var presenter: BatchPresenterContract<BatchView>
    lateinit var binding: ActivityBatchSettingsBinding
    lateinit var tabsAdapter: SoldaNixAdapter
    lateinit var tabsCallback: ItemTouchCallback
    /**
     * Null until the first tabs load; kept so the old helper can be detached from the list before
     * a new one is attached.
     */
    private var tabsTouchHelper: ItemTouchHelper? = null
    private val batchCode: String? by lazy { intent.getStringExtra(PARAM_BATCH_CODE) }
    /**
     * The archive button asks for the opposite state: archived sends 0 and unarchived sends 1,
     * both unforced.
     */
    private var isArchived = false

    /** Each co-owner permission's switch, and the value last asked of the server. */
    private val permissionSwitches by lazy {
        // Lazy because the switches exist only after the binding is inflated in onCreate.
        mapOf(PERMISSIONS.STUDENT_MANAGEMENT to binding.studentManagementSwitch,
            PERMISSIONS.ATTENDANCE to binding.attendanceSwitch, PERMISSIONS.BATCH_EDIT to binding.batchEditSwitch)
    }
    private val permissionValues = HashMap<PERMISSIONS, Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as ClassplusApplication).appComponent.inject(this)
        binding = ActivityBatchSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.batch_settings)
        presenter.attachView(this)
        binding.tabsList.layoutManager = LinearLayoutManager(this)
        // The last argument 0 leaves the change unforced, so the server first answers in
        // onArchiveStatusUpdated for confirmation.
        binding.archiveButton.setOnClickListener { presenter.archiveBatch(batchCode, if (isArchived) 0 else 1, 0) }
        binding.deleteButton.setOnClickListener { presenter.deleteBatch(batchCode) }
        permissionSwitches.forEach { (type, switch) ->
            switch.setOnClickListener {
                // Stored before the request so the callbacks can tell which value was asked for.
                permissionValues[type] = switch.isChecked
                presenter.updateCownerPermission(batchCode, type, switch.isChecked)
            }
        }
        binding.saveTabsButton.setOnClickListener { presenter.saveTabOrder(batchCode, tabsAdapter.soldaNix) }
        binding.retryButton.setOnClickListener {
            binding.errorLayout.visibility = View.GONE
            presenter.retryLastRequest()
        }
        presenter.fetchBatchSettings(batchCode)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onBatchSettingsFetched(settings: BatchSettingsModel.BatchSettings) {
        binding.batchNameText.text = getString(R.string.batch_name_code, settings.name, settings.batchCode)
        showArchived(settings.isArchive == 1)
        val coownerSettings = settings.coownerSettings
        // A permission shows as on only when its value is 1; a null co-owner settings object
        // leaves all three off.
        binding.studentManagementSwitch.isChecked = coownerSettings?.studentManagementPermission == 1
        binding.attendanceSwitch.isChecked = coownerSettings?.attendancePermission == 1
        binding.batchEditSwitch.isChecked = coownerSettings?.batchEditPermission == 1
        // Cleared so a refetch after a removal redraws the rows rather than adding them again.
        binding.coownersLayout.removeAllViews()
        settings.coowners.orEmpty().forEach { coowner ->
            val row = ItemBatchCoownerBinding.inflate(layoutInflater, binding.coownersLayout, true)
            row.coownerNameText.text = coowner.name
            // Removal uses the numeric batch id from the settings, not the batch code.
            row.removeButton.setOnClickListener { presenter.removeCowner(settings.batchId, coowner.id) }
        }
        onTabsLoaded(settings.tabs ?: arrayListOf())
    }

    private fun onTabsLoaded(tabs: ArrayList<SoldaNixModel>) {
        tabsAdapter = SoldaNixAdapter(this, tabs)
        tabsCallback = ItemTouchCallback(tabsAdapter)
        // Detaching the old helper first keeps two helpers from both handling drags on the same
        // list.
        tabsTouchHelper?.attachToRecyclerView(null)
        tabsTouchHelper = ItemTouchHelper(tabsCallback).also { it.attachToRecyclerView(binding.tabsList) }
        binding.tabsList.adapter = tabsAdapter
    }

    private fun showArchived(archived: Boolean) {
        isArchived = archived
        binding.archiveButton.setText(if (archived) R.string.unarchive_batch else R.string.archive_this_batch)
    }

    override fun onPermissionUpdateSuccess(type: PERMISSIONS) {
        // On success the switch shows the requested value; on failure it shows the opposite, so a
        // request to turn attendance on that fails leaves the switch off.
        permissionSwitches.getValue(type).isChecked = permissionValues[type] == true
        showToast(R.string.permission_updated)
        batchUpdated()
    }

    override fun onPermissionUpdateFailed(type: PERMISSIONS) {
        permissionSwitches.getValue(type).isChecked = permissionValues[type] != true
    }

    override fun onCoownerRemoved(message: String?) {
        showToast(message.orEmpty())
        batchUpdated()
        // Refetched so the co-owner list is redrawn without the removed co-owner.
        presenter.fetchBatchSettings(batchCode)
    }

    override fun onBatchDeleted() {
        showToast(R.string.batch_deleted)
        batchUpdated()
        setResult(RESULT_OK)
        finish()
    }

    /** Forced, the change is made; else the server told what it would reach, and the person confirms it. */
    override fun onArchiveStatusUpdated(status: ArchiveBatchesResponse.ArchiveStatus, isForce: Int) {
        if (isForce == 1) {
            showArchived(status.isArchive == 1)
            // batchUpdated returns Unit, so this leaves the function right after notifying.
            return batchUpdated()
        }
        // The confirmed request inverts status.isArchive and is sent forced: isArchive 0 sends 1,
        // with the archive message and the students count.
        val archive = if (status.isArchive == 1) 0 else 1
        AlertDialog.Builder(this)
            .setMessage(getString(if (archive == 1) R.string.archive_batch_confirm else R.string.unarchive_batch_confirm, status.studentsCount))
            .setPositiveButton(android.R.string.ok) { _, _ -> presenter.archiveBatch(batchCode, archive, 1) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onTabOrderSaved(tabs: ArrayList<SoldaNixModel>) {
        onTabsLoaded(tabs)
        showToast(R.string.tab_order_saved)
        batchUpdated()
    }

    private fun batchUpdated() {
        (application as ClassplusApplication).getRxBus().send(BatchUpdatedEvent())
    }

    override fun showErrorMessage(message: String?) {
        super.showErrorMessage(message)
        binding.errorText.text = message
        binding.errorLayout.visibility = View.VISIBLE
    }

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"

        fun createIntent(context: Context, batchCode: String?): Intent =
            Intent(context, BatchSettingsActivity::class.java).putExtra(PARAM_BATCH_CODE, batchCode)
    }
}
