/*
 * Shows a student's performance list for one tab and sub-tab, and lets the user narrow it through
 * a bottom-sheet filter with course, batch, date-range and test-type sections. setupViews starts
 * an unfiltered load, reads the sub-tab's filter keys into activeFilters and builds the sheet,
 * wiring only the sections those keys name. The course and batch sections are filled later, when
 * setCourses and setBatchFilters deliver their items. Edits in the open sheet stay pending until
 * Apply copies them into the applied fields and fetchPerformance sends them, and every close puts
 * the sheet back from the applied fields. isLoading separates the unfiltered load from filtered
 * ones and decides whether opening the sheet restores earlier picks.
 */
package performance.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.student.dashboard.StudentBatchTest
import co.classplus.app.data.model.studentprofile.MetaData
import co.classplus.app.data.model.studentprofile.SubTabFilter
import co.classplus.app.data.model.studentprofile.SubTabs
import co.classplus.app.data.model.studentprofile.Tab
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.classplus.app.data.model.studentprofile.course.CourseModel
import co.classplus.app.data.model.studentprofile.performance.PerformanceResponseModel
import co.classplus.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.classplus.app.ui.student.cms.web.CMSWebviewActivity
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import base.BaseFragment
import com.google.gson.Gson
import utils.isNotEmpty
import app.enums.Constants
import app.enums.CountFormatter
import app.enums.DateUtils2
import app.enums.Logger
import rb.DatePickerFragment
import co.jarvis.seth.databinding.FragmentPerformanceBinding
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import javax.inject.Inject

/**
 * Implements the PerformanceView callbacks the presenter drives: setCourses, setBatchProgress,
 * setBatchFilters, showPerformance, showEmptyState and the refresh loader calls.
 */
class PerformanceFragment : BaseFragment(),
    PerformanceView {

    /**
     * Injected and attached in injectDependencies from onCreateView; every load and report request
     * goes through it.
     */
    @Inject
    lateinit var presenter: PerformancePresenter<PerformanceView>

    // The chosen time-range radio id of this fragment. A value of 0 means no range is selected:
    // onApplyFilterClicked writes it, check() restores it, and hasActiveFilters counts it as a
    // filter only when above 0.
    private var selectedRadioId = 0

    companion object {

        /**
         * Builds the fragment with its arguments under BaseFragment's key names. The meta data and
         * sub-tab go in as Parcelables, and the tab goes in as a Gson JSON string of type Tab.
         */
        fun newInstance(metaData: MetaData?, tab: Tab, subTab: SubTabs): PerformanceFragment {
            val fragment = PerformanceFragment()
            val args = Bundle()
            args.putParcelable(BaseFragment.metaDataKey(), metaData)
            args.putString(BaseFragment.tabKey(), Gson().toJson(tab, Tab::class.java))
            args.putParcelable(BaseFragment.subTabKey(), subTab)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var binding: FragmentPerformanceBinding
    /**
     * Replaced by a new adapter on each showPerformance. While it is null, showFiltersApplied has
     * nothing to mark.
     */
    private var performanceAdapter: PerformanceAdapter? = null
    /**
     * Gets the adapter's batch selection just before the custom-date pickers open; the custom
     * range applies it with the dates.
     */
    private val savedBatchIds = HashSet<Int>()
    /** What the sheet's course and batch sections restore when it shows. */
    private var courseSheetShown: ((DialogInterface) -> Unit)? = null
    /**
     * Set by setupBatchesFilter. The show listener calls it after the course hook.
     */
    private var batchSheetShown: ((DialogInterface) -> Unit)? = null
    /**
     * Working calendars for the range. The preset radios move startCalendar back from now, and the
     * custom pickers write the picked days into both.
     */
    private var startCalendar: Calendar? = null
    private var endCalendar: Calendar? = null
    /**
     * The range sent with a filtered fetch, formatted with dateFormat. Preset radios set only
     * startDate and leave endDate null, the custom pickers set both, and refreshPerformance nulls
     * both when no filter is active.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    /** The range's dates as last applied; closing the sheet without Apply goes back to them. */
    private var appliedDates: Pair<String?, String?> = null to null
    /**
     * Built in setupViews with DateUtils2.STANDARD_DATE_FORMAT and the device locale. Before that,
     * the safe calls leave the formatted dates null.
     */
    private var dateFormat: SimpleDateFormat? = null
    private var batchesRecycler: RecyclerView? = null
    private var batchesViewMore: TextView? = null
    private var headingText: TextView? = null
    private var batchesCountText: TextView? = null
    private var coursesCountText: TextView? = null
    private val pendingBatchIds = HashSet<Int>()
    private val batchReportType = 2
    /**
     * Records which sheet sections the sub-tab offers, keyed "Date", "Test", "Batches" and
     * "Course". parseFilters always stores 1, and only the presence of a key is read.
     */
    private var activeFilters: HashMap<String, Int>? = null
    /**
     * Built by buildFilterBottomSheet at the end of setupViews. Because the property is lateinit,
     * dismissing or showing it before then throws.
     */
    private lateinit var filterBottomSheet: BottomSheetDialog
    private var bottomSheetView: View? = null
    private var applyButton: Button? = null
    /**
     * Test-type ids as last applied. restoreCheckboxes rebuilds the checkboxes from it, and
     * fetchPerformance sends it.
     */
    private val appliedFilterIds = HashSet<Int>()
    private var closeButton: ImageView? = null
    private var clearAllButton: Button? = null
    /**
     * Batch and course ids as last applied. The sheet's show hooks restore them into the adapters,
     * and fetchPerformance sends them.
     */
    private val selectedBatchIds = HashSet<Int>()
    private val selectedCourseIds = HashSet<Int>()
    private var coursesAdapter: SelectableAdapter? = null
    private var coursesRecycler: RecyclerView? = null
    private var coursesViewMore: TextView? = null
    private var batchesAdapter: SelectableAdapter? = null
    private val courseReportType = 3
    private var isFirstLoad = true
    /**
     * Test-type ids ticked in the open sheet. Both the checkboxes' change listeners and their
     * click listeners write it, every close clears it, and Apply rebuilds it from the boxes before
     * copying it to appliedFilterIds.
     */
    private var pendingFilterIds = HashSet<Int>()
    private var testTypeLayout: LinearLayout? = null
    private var offlineTestCheckBox : CheckBox? = null
    private var onlineTestCheckBox : CheckBox? = null
    private var practiceTestCheckBox : CheckBox? = null
    private var subjectiveTestCheckBox : CheckBox? = null
    /**
     * Set by Clear All and reset when a course or batch section shows. When it is set, Apply wipes
     * the applied state before reading the sheet.
     */
    private var filtersCleared = false
    /**
     * A single flag shared by the course and batch select-all toggles. The buttons and the
     * adapters' onSelectAllChanged callbacks both write it, so one section's state can decide the
     * other section's label.
     */
    private var allSelected = false
    /**
     * True while the unfiltered initial load is in flight and false once a filtered fetch starts.
     * While it is true, opening a filter dialog clears the checkboxes, and showPerformance leaves
     * the filter header's mark alone.
     */
    private var isLoading = false

    private var dateLayout: LinearLayout? = null
    /**
     * The sheet's time-range group. Its checked id is what Apply stores in selectedRadioId.
     */
    private var timeRadioGroup: RadioGroup? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to the container; the returned root becomes the fragment's
        // view.
        binding = FragmentPerformanceBinding.inflate(inflater, container, false)
        // Attaches the presenter before any load is started.
        injectDependencies()
        return binding.root
    }

    override fun setupViews(view: View) {
        binding.swipeRefresh.setOnRefreshListener {
            onRefreshRequested()
        }
        // Created before parseFilters and showFilterSections run. parseFilters writes through a
        // safe call that would skip a null map, and showFilterSections dereferences it with !!.
        activeFilters = HashMap()
        // The adapters and calendars must exist before the sheet is built, because the sections
        // and pickers write to them.
        coursesAdapter = SelectableAdapter()
        batchesAdapter = SelectableAdapter()
        startCalendar = Calendar.getInstance()
        endCalendar = Calendar.getInstance()
        dateFormat = SimpleDateFormat(DateUtils2.STANDARD_DATE_FORMAT, Locale.getDefault())
        // The unfiltered load starts before the filter keys are parsed and sends no filter values.
        loadInitialPerformance()
        subTabs?.filters?.let { parseFilters(it) }
        // With no filter list the filter header's mark is cleared at once, because parseFilters will not
        // run.
        if(subTabs?.filters == null) showFiltersApplied(false)
        // Builds the sheet and wires only the sections whose keys parseFilters stored.
        showFilterSections()
    }

    private fun injectDependencies() {
        getFragmentComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Pull-to-refresh unticks the sheet's controls and reloads without filters. The applied sets
     * are kept, but isLoading makes the next sheet opening clear the picks it restores.
     */
    private fun onRefreshRequested() {
        isLoading = true
        resetCheckboxes()
        showFiltersApplied(false)
        loadInitialPerformance()
    }

    /**
     * Runs from the sheet's show listener once the batch section is wired. It rebuilds the batch
     * section from applied state: the adapter selection from selectedBatchIds, the select-all
     * label, the radio from selectedRadioId, and the count from the applied set's size.
     */
    private fun onBatchFilterShown(
        dialogBatchesSelectAll: TextView?,
        dialog: DialogInterface
    ) {
        // A Clear All left unapplied from an earlier opening does not carry into this one.
        filtersCleared = false
        // Clearing first keeps picks from a sheet closed without Apply from mixing with the
        // applied ids.
        batchesAdapter?.clearSelection()
        batchesAdapter?.restoreSelection(selectedBatchIds)
        // Registers the same listener as setupBatchesFilter, keeping the count and the label in
        // step as rows are toggled.
        batchesAdapter?.setSelectionListener(object : SelectableAdapter.SelectionListener {
            override fun onSelectAllChanged(allSelected: Boolean) {
                setAllSelected(allSelected)
                if (allSelected)
                    dialogBatchesSelectAll?.text = getString(R.string.unselect_all)
                else
                    dialogBatchesSelectAll?.text = getString(R.string.select_all)
            }

            override fun onSelectionCountChanged(count: Int) {
                batchesCountText?.text = CountFormatter.formatBatches(requireContext(), count)
            }
        })

        // The label follows the shared allSelected flag, which the course section may have set
        // last.
        if(allSelected)
            dialogBatchesSelectAll?.text = getString(R.string.unselect_all)
        else
            dialogBatchesSelectAll?.text = getString(R.string.select_all)

        if(batchesAdapter?.isAllSelected!!) batchesAdapter?.notifyItemsChanged()

        // Restoring the radio fires onTimeRangeChanged, which recomputes startDate for a preset
        // range. A failure is only logged.
        try {
            timeRadioGroup?.check(selectedRadioId)
        } catch (e: Exception) {
            Logger.warn(e)
        }
        batchesViewMore?.text = getString(R.string.view_more)
        // Shows the applied count; the listener replaces it once the user toggles a row.
        batchesCountText?.text = CountFormatter.formatBatches(requireContext(), selectedBatchIds.size)
        // While the unfiltered load is in flight, everything just restored is cleared again, so
        // the sheet matches the unfiltered list.
        if (isLoading) resetCheckboxes()
    }

    /**
     * Replaces onCloseFilterClicked as the close handler once the batch section is wired. Both
     * only dismiss and leave the restore to onFilterDismissed.
     */
    private fun onBatchCloseClick(it: View) {
        filterBottomSheet.dismiss()
    }

    private fun onCloseFilterClicked(it: View) {
        filterBottomSheet.dismiss()
    }

    /**
     * Finishes the custom range and fetches at once, without Apply. onStartDateSelected has
     * already put the start day in startCalendar, so both days are formatted here. type is the
     * custom radio's view id from onCustomDateClicked; a positive id makes hasActiveFilters true,
     * so refreshPerformance keeps the dates. The batch picks saved before the sheet closed become
     * the applied batch ids, while courses and test types keep their applied values.
     */
    private fun onEndDateSelected(type: Int, year: Int, month: Int, day: Int) {
        endCalendar?.set(Calendar.YEAR, year)
        endCalendar?.set(Calendar.MONTH, month)
        endCalendar?.set(Calendar.DAY_OF_MONTH, day)
        startDate = dateFormat?.format(startCalendar?.time)
        endDate = dateFormat?.format(endCalendar?.time)
        selectedRadioId = type
        selectedBatchIds.clear()
        selectedBatchIds.addAll(savedBatchIds)
        savedBatchIds.clear()
        refreshPerformance()
        // Recorded after the fetch, so a later close restores this range instead of the one
        // before.
        appliedDates = startDate to endDate
    }

    /**
     * Checked-change listeners fire on programmatic changes too, so restoreCheckboxes and
     * resetCheckboxes also update the pending set through here.
     */
    private fun onOnlineCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        isChecked.let {
            if (it) pendingFilterIds.add(Constants.TestMode.Online.value) else pendingFilterIds.remove(Constants.TestMode.Online.value)
        }
    }

    private fun onOfflineCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        isChecked.let {
            if (it) pendingFilterIds.add(Constants.TestMode.Offline.value) else pendingFilterIds.remove(Constants.TestMode.Offline.value)
        }
    }

    /**
     * Clear All only unticks the sheet and marks filtersCleared. The applied filters are wiped
     * only if Apply follows; closing the sheet instead restores them. A null sub-tab name counts
     * as not "Batch test".
     */
    private fun onClearAllClicked(it: View) {
        if(subTabs?.name.equals("Batch test")) {
            logAnalyticsEvent("ProfilePerformanceBatchFilterClear")
        } else {
            logAnalyticsEvent("ProfilePerformanceCourseFilterClear")
        }
        filtersCleared = true
        resetCheckboxes()
    }

    private fun onPracticeCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        isChecked.let {
            if (it) pendingFilterIds.add(Constants.TestMode.Practice.value) else pendingFilterIds.remove(Constants.TestMode.Practice.value)
        }
    }

    private fun onSubjectiveCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        isChecked.let {
            if (it) pendingFilterIds.add(Constants.TestMode.Subjective.value) else pendingFilterIds.remove(Constants.TestMode.Subjective.value)
        }
    }

    /**
     * First half of the custom range: it writes the start day and opens the end picker, passing
     * the radio id along.
     */
    private fun onStartDateSelected(type: Int, year: Int, month: Int, day: Int) {
        startCalendar?.set(Calendar.YEAR, year)
        startCalendar?.set(Calendar.MONTH, month)
        startCalendar?.set(Calendar.DAY_OF_MONTH, day)

        showEndDatePicker(type)
    }

    /**
     * Copies the sheet into applied state and fetches, and the order matters. A pending Clear All
     * wipes the old applied values first. Then the test types are rebuilt from the boxes, and the
     * radio and both adapters' selections are read. The applied values and appliedDates are
     * written before dismiss, so onFilterDismissed restores the new values rather than the old
     * ones.
     */
    private fun onApplyFilterClicked(it: View) {
        if(subTabs?.name.equals("Batch test")) {
            logAnalyticsEvent("ProfilePerformanceBatchFilterApply")
        } else {
            logAnalyticsEvent("ProfilePerformanceCourseFilterApply")
        }
        if (filtersCleared)
            clearAppliedFilters()

        // Rebuilding from the boxes makes the result independent of which listeners fired while
        // the sheet was open.
        collectPendingFilters()
        appliedFilterIds.clear()
        pendingFilterIds.forEach { id -> appliedFilterIds.add(id) }
        // With nothing checked, the group returns -1, which hasActiveFilters treats as no range.
        // When a preset is checked, onTimeRangeChanged has already set startDate.
        selectedRadioId = timeRadioGroup!!.checkedRadioButtonId
        selectedBatchIds.clear()
        batchesAdapter?.getSelectedIds()?.let { selectedBatchIds.addAll(it) }
        selectedCourseIds.clear()
        coursesAdapter?.getSelectedIds()?.let { selectedCourseIds.addAll(it) }
        // Called here only so that it sets the adapter's filter mark. Its return value is
        // ignored.
        hasActiveFilters()
        refreshPerformance()
        appliedDates = startDate to endDate
        filterBottomSheet.dismiss()
    }

    /**
     * Writes into the pending set, as the checkbox's change listener does; only Apply copies it
     * into the applied set.
     */
    private fun onOfflineClicked(it: View) {
        val isChecked = offlineTestCheckBox!!.isChecked
        if (isChecked) {
            pendingFilterIds.add(Constants.TestMode.Offline.value)
        } else {
            pendingFilterIds.remove(Constants.TestMode.Offline.value)
        }
    }

    private fun onOnlineClicked(it: View) {
        val isChecked = onlineTestCheckBox!!.isChecked
        if (isChecked) {
            pendingFilterIds.add(Constants.TestMode.Online.value)
        } else {
            pendingFilterIds.remove(Constants.TestMode.Online.value)
        }
    }

    private fun onPracticeClicked(it: View) {
        val isChecked = practiceTestCheckBox!!.isChecked
        if (isChecked) {
            pendingFilterIds.add(Constants.TestMode.Practice.value)
        } else {
            pendingFilterIds.remove(Constants.TestMode.Practice.value)
        }
    }

    /**
     * Runs for every close, including Apply and the custom-date path. Checking the radio fires
     * onTimeRangeChanged, which would recompute startDate from the current time for a preset. That
     * is why the dates are reset to appliedDates only after the check.
     */
    private fun onFilterDismissed(dialog: DialogInterface) {
        try {
            timeRadioGroup?.check(selectedRadioId)
        } catch (e: Exception) {
            Logger.warn(e)
        }
        // A range picked but not applied goes with the sheet.
        startDate = appliedDates.first
        endDate = appliedDates.second
        // Cleared before the checkboxes are restored, so afterwards it holds only ids whose boxes
        // the restore turned on; Apply rebuilds it in any case.
        pendingFilterIds.clear()
        restoreCheckboxes()
    }

    private fun onSubjectiveClicked(
        dialogSubjectiveTest: CheckBox,
        it: View
    ) {
        if (dialogSubjectiveTest.isChecked) {
            pendingFilterIds.add(Constants.TestMode.Subjective.value)
        } else {
            pendingFilterIds.remove(Constants.TestMode.Subjective.value)
        }
    }

    /**
     * Toggles on the shared allSelected flag. The label and the flag change now, while the adapter
     * change is posted to this thread's looper and runs after the click returns. The adapter's
     * onSelectAllChanged callback may then set the label and flag again.
     */
    private fun onCoursesSelectAllClicked(
        coursesSelectAllButton: TextView,
        it: View
    ) {
        if (allSelected) {
            Handler().post { deselectAllCourses() }
            coursesSelectAllButton.text = getString(R.string.select_all)
            allSelected = false
        } else {
            Handler().post { selectAllCourses() }
            coursesSelectAllButton.text = getString(R.string.unselect_all)
            allSelected = true
        }
    }

    private fun deselectAllCourses() {
        coursesAdapter?.deselectAll()
    }

    private fun selectAllCourses() {
        coursesAdapter?.selectAll()
    }

    /**
     * Decides by the current label text, switching "view more" to "view less" and back. Only the
     * label toggles here; the adapter is just told to redraw its items.
     */
    private fun onCoursesViewMoreClick(it: View) {
        if (coursesViewMore?.text.toString() == getString(R.string.view_more))
            coursesViewMore?.text = getString(R.string.view_less)
        else
            coursesViewMore?.text = getString(R.string.view_more)

        coursesAdapter?.notifyItemsChanged()
    }

    /**
     * Called from the filter icon listener that showPerformance gives the performance adapter.
     */
    private fun onFilterIconClicked(position: Int) {
        showFilterDialog(position)
    }

    /**
     * Course counterpart of onBatchFilterShown, run first by the show listener. It restores
     * selectedCourseIds into the adapter and the count, but it does not re-register the adapter's
     * listener or restore the radio.
     */
    private fun onCourseFilterShown(
        dialogCoursesSelectAll: TextView?,
        dialog: DialogInterface
    ) {
        filtersCleared = false
        coursesAdapter?.clearSelection()
        coursesAdapter?.restoreSelection(selectedCourseIds)
        if(allSelected)
            dialogCoursesSelectAll?.text = getString(R.string.unselect_all)
        else
            dialogCoursesSelectAll?.text = getString(R.string.select_all)

        if(coursesAdapter?.isAllSelected!!) coursesAdapter?.notifyItemsChanged()
        coursesViewMore?.text = getString(R.string.view_more)
        coursesCountText?.text = CountFormatter.formatCourses(requireContext(), selectedCourseIds.size)
        if (isLoading) resetCheckboxes()
    }

    private fun setAllSelected(selected: Boolean) {
        allSelected = selected
    }

    /**
     * Turns a preset radio into a range counted back from now. startDate becomes today minus 7,
     * 14, 30 or 90 days, endDate stays null, and endCalendar is reset to now without being
     * formatted. Calendar.add rolls across year ends, so 30 days back from the 10th day of a year
     * lands in the previous December. radio_btn_zero clears both dates. Other ids, such as the
     * custom radio or -1 from clearCheck, leave the dates as they are.
     */
    private fun onTimeRangeChanged(
        dialogTimeRange: RadioGroup,
        checkedId: Int
    ) {
        when (checkedId) {

            R.id.radio_btn_1_month -> {
                startCalendar?.timeInMillis = System.currentTimeMillis()
                startCalendar?.add(Calendar.DAY_OF_YEAR, -30)
                endCalendar?.timeInMillis = System.currentTimeMillis()
                startDate = dateFormat?.format(startCalendar?.time)
                endDate = null
            }

            R.id.radio_btn_3_months -> {
                startCalendar?.timeInMillis = System.currentTimeMillis()
                startCalendar?.add(Calendar.DAY_OF_YEAR, -90)
                endCalendar?.timeInMillis = System.currentTimeMillis()
                startDate = dateFormat?.format(startCalendar?.time)
                endDate = null
            }

            R.id.radio_btn_one -> {
                startCalendar?.timeInMillis = System.currentTimeMillis()
                startCalendar?.add(Calendar.DAY_OF_YEAR, -7)
                endCalendar?.timeInMillis = System.currentTimeMillis()
                startDate = dateFormat?.format(startCalendar?.time)
                endDate = null
            }

            R.id.radio_btn_two -> {
                startCalendar?.timeInMillis = System.currentTimeMillis()
                startCalendar?.add(Calendar.DAY_OF_YEAR, -14)
                endCalendar?.timeInMillis = System.currentTimeMillis()
                startDate = dateFormat?.format(startCalendar?.time)
                endDate = null
            }

            R.id.radio_btn_zero -> {
                startDate = null
                endDate = null
            }
        }
    }


    /**
     * Saves the adapter's batch picks before the sheet closes, because onEndDateSelected applies
     * them. The radio's view id travels through both pickers as the range type. Dismissing right
     * after runs onFilterDismissed, which puts the radio and dates back until the end date is
     * picked.
     */
    private fun onCustomDateClicked(it: View) {
        batchesAdapter?.getSelectedIds()?.let { savedBatchIds.addAll(it) }
        showStartDatePickerFor(it.id)
        filterBottomSheet.dismiss()
    }

    /**
     * Batch counterpart of onCoursesSelectAllClicked, reading and writing the same allSelected
     * flag.
     */
    private fun onBatchesSelectAllClicked(
        batchesSelectAllButton: TextView,
        it: View
    ) {
        if (allSelected) {
            Handler().post { deselectAllBatches() }
            batchesSelectAllButton.text = getString(R.string.select_all)
            allSelected = false
        } else {
            Handler().post { selectAllBatches() }
            batchesSelectAllButton.text = getString(R.string.unselect_all)
            allSelected = true
        }
    }

    private fun deselectAllBatches() {
        batchesAdapter?.deselectAll()
    }

    private fun selectAllBatches() {
        batchesAdapter?.selectAll()
    }


    /**
     * Same toggle as onCoursesViewMoreClick, for the batch list. The !! needs setupBatchesFilter
     * to have found the view.
     */
    private fun onBatchesViewMoreClick(it: View) {
        val text = batchesViewMore!!.text
        if (text.toString() == getString(R.string.view_more))
            batchesViewMore?.text = getString(R.string.view_less)
        else
            batchesViewMore?.text = getString(R.string.view_more)

        batchesAdapter?.notifyItemsChanged()
    }

    /**
     * Showing the sheet runs its show listener, which restores the course and batch sections from
     * applied state.
     */
    private fun showFilterDialog(position: Int) {
        logAnalyticsEvent("ProfilePerformanceCourseFilterClick")
        filterBottomSheet.show()
    }


    /**
     * Sets each box from appliedFilterIds. The changes fire the checked-change listeners, which
     * update pendingFilterIds.
     */
    private fun restoreCheckboxes() {
        onlineTestCheckBox?.isChecked = appliedFilterIds.contains(Constants.TestMode.Online.value)
        offlineTestCheckBox?.isChecked = appliedFilterIds.contains(Constants.TestMode.Offline.value)
        practiceTestCheckBox?.isChecked = appliedFilterIds.contains(Constants.TestMode.Practice.value)
        subjectiveTestCheckBox?.isChecked = appliedFilterIds.contains(Constants.TestMode.Subjective.value)
    }

    /**
     * The sheet is built first because every section looks up its views in bottomSheetView. The
     * course and batch keys only start report loads; those sections are wired once setCourses and
     * setBatchFilters deliver data. The date and test sections are wired at once.
     */
    private fun showFilterSections() {
        buildFilterBottomSheet()
        if (activeFilters?.containsKey("Course")!!) loadCourseReport()
        if (activeFilters?.containsKey("Date")!!) setupDateFilters()
        if (activeFilters?.containsKey("Batches")!!) loadBatchReport()
        if (activeFilters?.containsKey("Test")!!) showTestTypeFilters()
    }

    private fun logAnalyticsEvent(eventName: String) {
        metaData?.userId
    }

    /**
     * Unticks the open sheet's controls without touching any applied set. clearCheck sends -1 to
     * onTimeRangeChanged, which leaves the dates alone.
     */
    private fun resetCheckboxes() {
        batchesAdapter?.clearSelection()
        coursesAdapter?.clearSelection()
        offlineTestCheckBox?.apply {
            isChecked = false
            isSelected = false
        }
        onlineTestCheckBox?.apply {
            isChecked = false
            isSelected = false
        }
        practiceTestCheckBox?.apply {
            isChecked = false
            isSelected = false
        }
        subjectiveTestCheckBox?.apply {
            isChecked = false
            isSelected = false
        }
        try {
            timeRadioGroup?.clearCheck()
        } catch (e: Exception) {
            Logger.warn(e)
        }
    }

    /**
     * Resets the applied batch, test-type, radio and date values; a selectedRadioId of 0 means no
     * range. selectedCourseIds is not touched here, and Apply refills it from the course adapter
     * right after.
     */
    private fun clearAppliedFilters() {
        pendingBatchIds.clear()
        selectedBatchIds.clear()
        appliedFilterIds.clear()
        selectedRadioId = 0
        startDate = null
        endDate = null
    }

    /**
     * Hides the empty state and shows the list; showEmptyState keeps the list visible as well.
     */
    private fun showContent() {
        binding.emptyState.root.visibility = View.GONE
        binding.recycler.visibility = View.VISIBLE
    }
    /**
     * Inflates the sheet once and looks up every control the sections use. The show listener calls
     * the course hook before the batch hook, and a hook that is still null because its data has
     * not arrived is skipped. setupBatchesFilter later replaces the close handler set here.
     */
    private fun buildFilterBottomSheet() {
        filterBottomSheet = BottomSheetDialog(requireContext())
        // Inflated without a parent; setContentView at the end attaches it to the dialog.
        bottomSheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_assignment_filters, null)
        dateLayout = bottomSheetView?.findViewById(R.id.ll_date)
        timeRadioGroup = bottomSheetView?.findViewById(R.id.rg_time_group)
        closeButton = bottomSheetView?.findViewById(R.id.iv_close)
        batchesViewMore = bottomSheetView?.findViewById(R.id.tv_view_more_less)
        headingText = bottomSheetView?.findViewById(R.id.tv_heading)
        batchesCountText = bottomSheetView?.findViewById(R.id.tv_batches_count)
        coursesCountText = bottomSheetView?.findViewById(R.id.tv_Courses_count)
        applyButton = bottomSheetView?.findViewById(R.id.btn_apply_payment_filter)
        clearAllButton = bottomSheetView?.findViewById(R.id.tv_clear_all_button)
        testTypeLayout = bottomSheetView?.findViewById(R.id.testTypeHolder)
        offlineTestCheckBox = bottomSheetView?.findViewById(R.id.chk_offlinetest)
        onlineTestCheckBox = bottomSheetView?.findViewById(R.id.chk_onlinetest)
        practiceTestCheckBox = bottomSheetView?.findViewById(R.id.chk_practiceTest)
        subjectiveTestCheckBox = bottomSheetView?.findViewById(R.id.chk_subjectiveTest)
        setCheckChangeListeners()
        clearAllButton?.setOnClickListener { onClearAllClicked(it!!) }
        closeButton?.setOnClickListener { onCloseFilterClicked(it!!) }
        applyButton?.setOnClickListener { onApplyFilterClicked(it!!) }
        filterBottomSheet.setOnDismissListener { dialog -> onFilterDismissed(dialog) }
        filterBottomSheet.setOnCancelListener { dialog -> onFilterCancelled(dialog) }
        filterBottomSheet.setOnShowListener { dialog ->
            courseSheetShown?.invoke(dialog)
            batchSheetShown?.invoke(dialog)
        }
        filterBottomSheet.setContentView(bottomSheetView!!)
    }

    private fun onFilterCancelled(dialog: DialogInterface) {

    }

    /**
     * Opens the start picker at today, bounded from the epoch to now. The local calendar shadows
     * the field, and the field is written only when a day is picked.
     */
    private fun showStartDatePickerFor(id: Int) {
        val startDatePickerFragment = DatePickerFragment()
        startDatePickerFragment.setTitle(getString(R.string.start_date))
        val startCalendar = Calendar.getInstance()
        startDatePickerFragment.setDate(
            startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
            startCalendar.get(Calendar.DAY_OF_MONTH)
        )
        startDatePickerFragment.setMinDate(0L)
        startDatePickerFragment.setMaxDate(System.currentTimeMillis())
        startDatePickerFragment.setOnDateSetListener { year, month, day ->
            onStartDateSelected(id, year, month, day)
        }
        startDatePickerFragment.show(requireFragmentManager(), DatePickerFragment.TAG)
    }

    /**
     * Opens the end picker at the picked start day and uses that day as the minimum, so the end
     * cannot fall before the start. The maximum is now.
     */
    private fun showEndDatePicker(type: Int) {
        val endDatePickerFragment = DatePickerFragment()
        endDatePickerFragment.setTitle(getString(R.string.end_date))
        endDatePickerFragment.setDate(
            startCalendar!!.get(Calendar.YEAR), startCalendar!!.get(Calendar.MONTH),
            startCalendar!!.get(Calendar.DAY_OF_MONTH)
        )
        endDatePickerFragment.setMinDate(startCalendar!!.timeInMillis)
        endDatePickerFragment.setMaxDate(System.currentTimeMillis())
        endDatePickerFragment.setOnDateSetListener { year, month, day ->
            onEndDateSelected(
                type,
                year,
                month,
                day
            )
        }
        endDatePickerFragment.show(requireFragmentManager(), DatePickerFragment.TAG)
    }

    /**
     * Hands the batch items to the adapter, then wires the batch section only when the sub-tab
     * offers it.
     */
    override fun setBatchFilters(itemlist: List<MyBottomSheetDTO>) {
        batchesAdapter?.setItems(itemlist)
        if (activeFilters?.containsKey("Batches")!!) setupBatchesFilter()
    }

    /**
     * Changes the spinner only when it is off.
     */
    override fun showRefreshLoader() {
        if (!binding.swipeRefresh.isRefreshing) {
            binding.swipeRefresh.isRefreshing = true
        }
    }

    /**
     * Change listeners fire on taps and on programmatic changes, while the click listeners from
     * showTestTypeFilters fire on taps only. Both write the same pending set, so a tap updates it
     * twice to the same result.
     */
    private fun setCheckChangeListeners() {
        onlineTestCheckBox?.setOnCheckedChangeListener { buttonView, isChecked -> onOnlineCheckedChanged(buttonView, isChecked) }
        offlineTestCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->  onOfflineCheckedChanged(buttonView, isChecked)}
        practiceTestCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->  onPracticeCheckedChanged(buttonView, isChecked)}
        subjectiveTestCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->  onSubjectiveCheckedChanged(buttonView, isChecked)}
    }

    /**
     * Wires the course section, then fills it. The view-more link shows only for more than five
     * courses: six courses show it, and five hide it. Each course becomes an item with its name
     * and id and no second field, and a null name throws.
     */
    override fun setCourses(coursesData: ArrayList<CourseModel>) {
        setupCoursesFilter()
        coursesViewMore?.visibility =
            if (coursesData.size > 5) View.VISIBLE else View.GONE
        coursesViewMore?.text = getString(R.string.view_more)
        val listItems = coursesData.map { model ->
            MyBottomSheetDTO(
                model.name!!,
                null,
                model.id
            )
        }
        coursesAdapter?.setItems(listItems)
    }


    /**
     * Builds a new adapter for every response. Its third argument is true only when the sub-tab's
     * id is 2, and its filter icon opens the sheet.
     */
    override fun showPerformance(response: PerformanceResponseModel) {
        showContent()
        performanceAdapter = PerformanceAdapter(context, response.data.performanceData, subTabs != null && subTabs!!.id == 2,
            listener = { position ->
                onFilterIconClicked(position)
            })
        performanceAdapter!!.setSelectionListener(object : PerformanceAdapter.SelectionListener {
        })
        performanceAdapter?.setOnTestClickListener(object : PerformanceAdapter.TestClickListener {
            override fun onTestClick(test: StudentBatchTest?) {
                // Only non-offline tests with a solution link open the solution page
                if (test != null && test.testType != Constants.TestMode.Offline.value && (test.testType == Constants.TestMode.Online.value ||  test.testType == Constants.TestMode.Subjective.value || test.testType == Constants.TestMode.Practice.value) && test.solutionUrl.isNotEmpty()) {
                    val intent = Intent(requireContext(), CMSWebviewActivity::class.java)
                    // The solution link is passed under the PARAM_CMS_URL extra.
                    intent.putExtra("PARAM_CMS_URL", test.solutionUrl)
                    startActivity(intent)
                }
            }

        })
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = performanceAdapter
        // During the initial load the filter mark is left as the refresh set it.
        if(!isLoading)
        hasActiveFilters()
        // An empty list clears the adapter and shows the empty state. showEmptyState calls
        // hasActiveFilters to pick its message, so the mark is set here even during the initial
        // load.
        if (response.data.performanceData.size <= 0) {
            performanceAdapter?.clear()
            showEmptyState()
        }
    }

    /**
     * Does nothing until showPerformance has created an adapter.
     */
    private fun showFiltersApplied(applied: Boolean) {
        performanceAdapter?.setFiltersApplied(applied)
    }

    /**
     * Shows the test-type section and adds click listeners on top of the change listeners from
     * buildFilterBottomSheet.
     */
    private fun showTestTypeFilters() {
        testTypeLayout?.visibility = View.VISIBLE
        offlineTestCheckBox?.setOnClickListener { view -> onOfflineClicked(view) }
        onlineTestCheckBox?.setOnClickListener { view -> onOnlineClicked(view) }
        practiceTestCheckBox?.setOnClickListener { view -> onPracticeClicked(view) }
        subjectiveTestCheckBox?.setOnClickListener { view -> onSubjectiveClicked(subjectiveTestCheckBox!!, view) }
    }

    /**
     * Shows and wires the course section. It runs on every setCourses call, each time replacing
     * the select-all handler, the adapter listener and the show hook. The !! throws if the sheet
     * has no courses layout.
     */
    @SuppressLint("SetTextI18n")
    private fun setupCoursesFilter() {
        bottomSheetView?.findViewById<LinearLayout>(R.id.courses_layout)!!.visibility = View.VISIBLE
        val dialogCoursesSelectAll = bottomSheetView?.findViewById<TextView>(R.id.tv_courses_select_all)
        dialogCoursesSelectAll?.setOnClickListener { view -> onCoursesSelectAllClicked(dialogCoursesSelectAll, view) }
        coursesAdapter?.setSelectionListener(object : SelectableAdapter.SelectionListener {
            override fun onSelectAllChanged(allSelected: Boolean) {
                setAllSelected(allSelected)
                if (allSelected) dialogCoursesSelectAll?.text = getString(R.string.unselect_all)
                else  dialogCoursesSelectAll?.text = getString(R.string.select_all)
            }

            override fun onSelectionCountChanged(count: Int) {
                coursesCountText?.text = CountFormatter.formatCourses(requireContext(), count)
            }
        })
        coursesRecycler = bottomSheetView?.findViewById(R.id.rv_courses)
        coursesRecycler?.isNestedScrollingEnabled = false
        coursesRecycler?.adapter = coursesAdapter
        coursesViewMore = bottomSheetView?.findViewById<TextView>(R.id.tv_courses_view_more_less)!!
        coursesViewMore?.setOnClickListener { view -> onCoursesViewMoreClick(view) }
        // The sheet's show listener runs this with the batch section's handler.
        courseSheetShown = { dialog -> onCourseFilterShown(dialogCoursesSelectAll, dialog) }
    }

    /**
     * Changes the spinner only when it is on.
     */
    override fun hideRefreshLoader() {
        if (binding.swipeRefresh.isRefreshing) {
            binding.swipeRefresh.isRefreshing = false
        }
    }

    /**
     * Shows the empty state while the list stays visible. Without active filters, the message
     * depends on whether the presenter reports a student view, a parent view or neither. With
     * active filters, it asks the user to pull down, which runs onRefreshRequested and drops them.
     */
    @SuppressLint("SetTextI18n")
    override fun showEmptyState() {
        binding.emptyState.root.visibility = View.VISIBLE
        binding.recycler.visibility = View.VISIBLE
        if(!hasActiveFilters()){
            binding.emptyState.image.setImageDrawable(Logger.getDrawable(R.drawable.empty_performance_tab, context))
            if (presenter.isStudentView()){
                binding.emptyState.title.text = metaData?.name + getString(R.string.has_not_attempted_any_test_yet)
            }else if (presenter.isParentView()){
                binding.emptyState.title.text = getString(R.string.your_ward_hasnt_attempted_any_test)
            }else{
                binding.emptyState.title.setText(R.string.student_title_performance_empty_state)
            }
            binding.emptyState.subtitle.setText(R.string.student_subtitle_performance_empty_state)
        }else {
            binding.emptyState.title.text = getString(R.string.your_filters_returned_no_results_pull_down_refresh)
            binding.emptyState.subtitle.text = ""
            binding.emptyState.image.setImageDrawable(Logger.getDrawable(R.drawable.filtered_empty_state, context))
        }
    }


    /**
     * Shows the date section, labels the preset radios and hooks the group to onTimeRangeChanged.
     * The custom radio also gets a click listener, because picking it opens the date pickers
     * rather than only changing the range.
     */
    @SuppressLint("SetTextI18n")
    private fun setupDateFilters() {
        dateLayout?.visibility = View.VISIBLE
        timeRadioGroup?.setOnCheckedChangeListener { dialogTimeRange, checkedId -> onTimeRangeChanged(dialogTimeRange, checkedId) }
        val dialogRadioLast7Days = bottomSheetView?.findViewById<RadioButton>(R.id.radio_btn_one)
        val dialogRadioLast14Days = bottomSheetView?.findViewById<RadioButton>(R.id.radio_btn_two)
        val dialogRadioCustom = bottomSheetView?.findViewById<RadioButton>(R.id.radio_btn_three)
        val dialogRadioLastMonth = bottomSheetView?.findViewById<RadioButton>(R.id.radio_btn_1_month)
        val dialogRadioLast3Month = bottomSheetView?.findViewById<RadioButton>(R.id.radio_btn_3_months)
        headingText?.text = getString(R.string.filter)
        dialogRadioLast7Days?.text = getString(R.string.last_7_days)
        dialogRadioLast14Days?.text = getString(R.string.last_14_days)
        dialogRadioLastMonth?.text = getString(R.string.last_1_month)
        dialogRadioLast3Month?.text = getString(R.string.last_3_months)
        dialogRadioCustom?.text = getString(R.string.custom_date)
        dialogRadioCustom?.setOnClickListener { view -> onCustomDateClicked(view) }
        try {
            timeRadioGroup?.check(selectedRadioId)
        } catch (e: Exception) {
            Logger.warn(e)
        }
    }

    /**
     * Shows and wires the batch section. It runs on each setBatchFilters call when the sub-tab
     * offers batches, replacing the select-all handler, the adapter listener, the show hook and
     * the close handler.
     */
    @SuppressLint("SetTextI18n", "InflateParams")
    private fun setupBatchesFilter() {
        val dialogBatchesSelectAll = bottomSheetView?.findViewById<TextView>(R.id.tv_select_all)
        bottomSheetView?.findViewById<LinearLayout>(R.id.batches_layout)!!.visibility = View.VISIBLE

        dialogBatchesSelectAll?.setOnClickListener { view -> onBatchesSelectAllClicked(dialogBatchesSelectAll, view) }
        batchesAdapter?.setSelectionListener(object : SelectableAdapter.SelectionListener {
            override fun onSelectAllChanged(allSelected: Boolean) {
                setAllSelected(allSelected)
                if (allSelected)
                    dialogBatchesSelectAll?.text = getString(R.string.unselect_all)
                else
                    dialogBatchesSelectAll?.text = getString(R.string.select_all)
            }

            override fun onSelectionCountChanged(count: Int) {
                batchesCountText?.text = CountFormatter.formatBatches(requireContext(), count)
            }
        })
        batchesRecycler = bottomSheetView?.findViewById(R.id.rv_Batches)
        batchesRecycler?.isNestedScrollingEnabled = false;
        batchesRecycler?.adapter = batchesAdapter
        batchesViewMore = bottomSheetView?.findViewById<TextView>(R.id.tv_view_more_less)!!
        batchesViewMore?.setOnClickListener { view -> onBatchesViewMoreClick(view) }
        batchSheetShown = { dialog -> onBatchFilterShown(dialogBatchesSelectAll, dialog) }
        closeButton?.setOnClickListener { view -> onBatchCloseClick(view) }
    }

    /**
     * The view-more link shows only for more than five batches. The list then goes to the
     * presenter's showBatchFilters, and the sheet's items arrive through setBatchFilters.
     */
    override fun setBatchProgress(batches: ArrayList<BatchProgressModel>) {
        batchesViewMore?.visibility =
            if (batches.size > 5) View.VISIBLE else View.GONE
        batchesViewMore?.text = getString(R.string.view_more)
        presenter.showBatchFilters(batches)
    }

    /**
     * Requests the batch report with batchReportType. The !! throws when the meta data or its user
     * id is null.
     */
    private fun loadBatchReport() {
        presenter.loadBatchReport(metaData?.userId!!, batchReportType)
    }

    private fun loadCourseReport() {
       presenter.loadCourseReport(metaData?.userId!!, courseReportType)
    }

    /**
     * Drops the range when nothing is active, so a stale preset start is not sent. With no batch,
     * course or type ids and a radio id of -1 or 0, both dates go out as null, whatever the radios
     * or pickers last wrote.
     */
    private fun refreshPerformance() {
        if (!hasActiveFilters()) {
            endDate = null
            startDate = null
        }
        fetchPerformance()
    }

    /**
     * Marks the load as filtered, then sends every applied value. Unlike loadInitialPerformance,
     * it requires the user id, tab category and sub-tab id, and each !! throws when one is null.
     */
    private fun fetchPerformance(){
        isLoading = false
        val userId = metaData?.userId!!
        val tabCategory = tab?.tabCategory!!
        val subTabId = subTabs?.id!!
        presenter.loadPerformance(
            userId,
            tabCategory,
            subTabId,
            selectedBatchIds,
            selectedCourseIds,
            startDate, endDate, appliedFilterIds
        )
    }

    /**
     * Flags the load as the unfiltered one and passes the ids as they are, null or not.
     */
    private fun loadInitialPerformance() {
        isLoading = true
        presenter.loadInitialPerformance(metaData?.userId, tab?.tabCategory, subTabs?.id)
    }

    /**
     * Matches keys by substring, so a key containing both "dateRange" and "testType" enables both
     * sections, and a null key throws. An empty list only clears the mark and enables no section.
     */
    private fun parseFilters(list: ArrayList<SubTabFilter>) {
        if (list.isEmpty()) {
            showFiltersApplied(false)
        } else {
            list.forEach { filter ->
                if (filter.key?.contains("dateRange")!!) activeFilters?.put("Date", 1)
                if (filter.key?.contains("testType")!!) activeFilters?.put("Test", 1)
                if (filter.key?.contains("batchIdColl")!!) activeFilters?.put("Batches", 1)
                if (filter.key?.contains("courses")!!) activeFilters?.put("Course", 1)
            }
        }
    }

    /**
     * Rebuilds the pending test types from the boxes' current state.
     */
    private fun collectPendingFilters() {
        pendingFilterIds.clear()
        if (onlineTestCheckBox?.isChecked == true) pendingFilterIds.add(Constants.TestMode.Online.value)
        if (offlineTestCheckBox?.isChecked == true) pendingFilterIds.add(Constants.TestMode.Offline.value)
        if (practiceTestCheckBox?.isChecked == true) pendingFilterIds.add(Constants.TestMode.Practice.value)
        if (subjectiveTestCheckBox?.isChecked == true) pendingFilterIds.add(Constants.TestMode.Subjective.value)
    }

    private fun hasActiveFilters(): Boolean {
        // Any selected batch or course, a radio id above 0, or any type id counts as an active
        // filter. The result also drives the adapter's filter mark.
        val hasFilters = selectedBatchIds.size > 0 || selectedCourseIds.size > 0 || selectedRadioId > 0 || appliedFilterIds.size > 0
        // For example, after Clear All and Apply the radio id is -1 from the cleared group and
        // every set is empty, so this returns false and the mark goes off.
        if (!hasFilters) showFiltersApplied(false)
        else showFiltersApplied(true)
        return hasFilters
    }
}
