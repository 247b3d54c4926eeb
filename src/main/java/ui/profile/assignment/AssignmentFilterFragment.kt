/*
 * Shows a student's assignments for one profile tab and lets the user narrow them by date range,
 * test type, batches and courses through a bottom sheet. setUp reads the tab's filter keys into
 * filterCounts, builds the sheet with only the sections those keys name, then asks the presenter
 * for the list and for the batch and course reports, which come back through the
 * AssignmentContract callbacks. State lives in two layers: the sheet's widgets, adapters and
 * pendingTestTypeIds hold choices not yet applied, while the selected id sets, testTypeIds,
 * selectedDateRange and the date texts hold the applied filter. Apply copies the first layer into
 * the second and reloads, and dismissing or reshowing the sheet rebuilds the widgets from the
 * applied layer.
 */
package ui.profile.assignment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.studentprofile.Assignment.AssignmentModel
import co.classplus.app.data.model.studentprofile.MetaData
import co.classplus.app.data.model.studentprofile.SubTabFilter
import co.classplus.app.data.model.studentprofile.Tab
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.classplus.app.data.model.studentprofile.course.CourseModel
import co.classplus.app.ui.common.bottomSheet.MyBottomSheetDTO
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import co.jarvis.seth.R
import base.BaseFragment
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import javax.inject.Inject
import app.enums.Constants
import app.enums.CountFormatter
import app.enums.DateUtils2
import app.enums.DeeplinkNavigator
import app.enums.Logger
import rb.DatePickerFragment
import co.jarvis.seth.databinding.FragmentAssignmentBinding

/**
 * The presenter reports loading, list pages, reports and end of data back through
 * AssignmentContract, and the assignment adapter reports item events through SelectionListener,
 * registered in setUp.
 */
class AssignmentFilterFragment : BaseFragment(), AssignmentContract,
    AssignmentAdapter.SelectionListener {

    /**
     * Injected and attached in injectDependencies, the first step of setUp; as a lateinit it
     * throws if touched before that.
     */
    @Inject
    lateinit var presenter: AssignmentPresenter<AssignmentContract>

    /**
     * Created in setUp only after the filter sheet is built, so showFiltersApplied calls made
     * before then go nowhere through the safe call.
     */
    private var assignmentAdapter: AssignmentAdapter? = null
    /**
     * Holds the batch rows of the sheet; its selectedIds is the unapplied batch choice that Apply
     * copies into selectedBatchIds.
     */
    private lateinit var batchAdapter: FilterListAdapter
    private lateinit var courseAdapter: FilterListAdapter
    private var courseRecycler: RecyclerView? = null
    private var batchRecycler: RecyclerView? = null

    /**
     * Read and written by both the batch and the course select-all handlers and by both adapters'
     * selection listeners.
     */
    private var allSelected: Boolean = false

    // ---------------- FILTER STATE ----------------
    private var courseViewMore: TextView? = null
    /**
     * Bound in setupBatchFilter; until then the safe calls in showBatches leave it untouched.
     */
    private var batchViewMore: TextView? = null
    /**
     * Created in setUp and moved by the preset date options and the date pickers;
     * showEndDatePicker uses its time as the earliest allowed end.
     */
    private var startCalendar: Calendar? = null
    private var dateRadioGroup: RadioGroup? = null
    private var endCalendar: Calendar? = null
    /**
     * Formatted start of the requested range; null means no lower bound. The preset options set
     * only this, leaving endDateText null.
     */
    private var startDateText: String? = null
    private var endDateText: String? = null
    /**
     * Uses DateUtils2.STANDARD_DATE_FORMAT in the device's default locale for both date texts.
     */
    private var dateFormat: SimpleDateFormat? = null
    private var offlineTestCheckBox: CheckBox? = null
    private var onlineTestCheckBox: CheckBox? = null
    private lateinit var binding:FragmentAssignmentBinding
    /**
     * Maps "Date", "Test", "Batches" and "Course" to 1; only whether a key is present is ever
     * checked.
     */
    private lateinit var filterCounts: HashMap<String, Int>
    private var sheetView: View? = null
    private var batchCountText: TextView? = null
    private var courseCountText: TextView? = null
    private var clearButton: Button? = null
    private var headingText: TextView? = null
    /**
     * Set by Clear all so that the next Apply calls resetFilters first; resetFilters sets it back
     * to false.
     */
    private var filtersCleared: Boolean = false
    private var applyButton: Button? = null
    private var filtersApplied: Boolean = false
    private var closeIcon: ImageView? = null

    /**
     * Mirrors the test checkboxes as they are toggled; Apply copies it into testTypeIds and every
     * dismissal rebuilds it from testTypeIds.
     */
    private val pendingTestTypeIds = HashSet<Int>()
    /**
     * Holds the batch choice while the custom date pickers are open, since opening them dismisses
     * the sheet.
     */
    private val batchFilterIds = HashSet<Int>()
    private val courseFilterIds = HashSet<Int>()

    /**
     * The applied test modes sent to the presenter; the click listeners from showTestTypeFilter
     * also change it directly on each tap.
     */
    private val testTypeIds = HashSet<Int>()
    private var testTypeContainer: LinearLayout? = null
    private var dateContainer: LinearLayout? = null
    /**
     * Passed as the report type to the presenter's batch and course report loads.
     */
    private val batchReportType = 2
    private val courseReportType = 3
    /**
     * Applied batch and course ids: sent with every filtered load and used to restore the adapters
     * each time the sheet shows.
     */
    private val selectedBatchIds = HashSet<Int>()
    private val selectedCourseIds = HashSet<Int>()

    /**
     * Stays true until showNoMoreData runs; after that onRefresh also redraws the empty state.
     */
    private var isInitialState: Boolean = true

    /**
     * The chosen date range of this fragment: a radio button view id, with 0 meaning no range
     * chosen; hasActiveFilters treats any value above 0 as an active date filter.
     */
    private var selectedDateRange: Int = 0

    /** What the sheet's course and batch sections restore when it shows, after it expands. */
    private var courseSheetShown: (() -> Unit)? = null
    private var batchSheetShown: (() -> Unit)? = null

    // ---------------- UI ----------------
    private lateinit var filterSheet: BottomSheetDialog


    /**
     * Keeps the inflated view binding in the lateinit binding field that every view method below
     * reads.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAssignmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The order matters: injection comes before any presenter call, and filterCounts is filled
     * before restoreFilterSections, because that decides which sheet sections are built. The
     * calendars and dateFormat are created after the sections, which only read them later from
     * listeners.
     */
    override fun setUp(view: View) {
        injectDependencies()

        // With no tab nothing beyond injection happens: no adapters, filter counts, sheet or loads
        // are set up.
        if (tab == null) return

        binding.swipeRefresh.setOnRefreshListener { onRefresh() }

        batchAdapter = FilterListAdapter()
        courseAdapter = FilterListAdapter()
        filterCounts = HashMap()
        // Filters are parsed only when the tab has them; with none, the filter mark is switched
        // off instead.
        tab?.filters?.let { setupFilters(it) }
        if (tab?.filters == null){
            showFiltersApplied(false)
        }
        restoreFilterSections()
        startCalendar = Calendar.getInstance()
        endCalendar = Calendar.getInstance()
        dateFormat = SimpleDateFormat(DateUtils2.STANDARD_DATE_FORMAT, Locale.getDefault())

        assignmentAdapter = AssignmentAdapter(
            onFiltersRequested = { showFilterSheet() },
        )
        assignmentAdapter?.setSelectionListener(this)

        binding.assignmentRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.assignmentRecycler.adapter = assignmentAdapter

        // Loads the first page only when the base class asks for a refresh and nothing has loaded
        // yet; refreshAssignments then sets isLoaded.
        if (needsRefresh && !isLoaded) {
            refreshAssignments()
        }

        // Switches the filter mark off now that the adapter exists; the earlier calls ran while it
        // was still null.
        showFiltersApplied(false)
        // The report results arrive later through showBatches and showCourses.
        loadBatchReport()
        loadCourseReport()
    }

    private fun injectDependencies() {
        getFragmentComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun refreshAssignments() {
        // Falls back to -1 when there is no metaData or no userId.
        val userId = metaData?.userId ?: -1
        // tab!! relies on setUp having returned early when the tab is null.
        presenter.refreshData(
            userId,
            tab!!.tabCategory
        )
        isLoaded = true
    }

    /**
     * Matches keys by substring, so each check is independent; for example, keys "dateRange" and
     * "testType" give filterCounts {Date=1, Test=1}, and only the date and test sections are
     * shown. Repeated keys just write 1 again.
     */
    private fun setupFilters(filters: ArrayList<SubTabFilter>) {
        // An empty filter list turns the filter header's mark off and leaves filterCounts empty, so
        // restoreFilterSections shows no filter sections.
        if (filters.isEmpty()) {
            showFiltersApplied(false)
            return
        }

        // A filter without a key is not expected here
        filters.forEach {
            if (it.key?.contains("dateRange")!!) filterCounts["Date"] = 1
            if (it.key?.contains("testType")!!) filterCounts["Test"] = 1
            if (it.key?.contains("batchIdColl")!!) filterCounts["Batches"] = 1
            if (it.key?.contains("courses")!!) filterCounts["Course"] = 1
        }
    }

    /**
     * Inflates the sheet without a parent and binds its shared widgets, which stay null if the
     * layout lacks them. It must run before any setup section method, since they all read
     * sheetView and these fields.
     */
    private fun initFilterSheet() {
        sheetView =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_assignment_filters, null)

        // Needs the fragment to be attached, since context is forced non-null.
        filterSheet = BottomSheetDialog(context!!)

        dateContainer = sheetView?.findViewById(R.id.ll_date)
        dateRadioGroup = sheetView?.findViewById(R.id.rg_time_group)
        closeIcon = sheetView?.findViewById(R.id.iv_close)
        headingText = sheetView?.findViewById(R.id.tv_heading)
        batchCountText = sheetView?.findViewById(R.id.tv_batches_count)
        courseCountText = sheetView?.findViewById<TextView?>(R.id.tv_Courses_count)
        applyButton = sheetView?.findViewById(R.id.btn_apply_payment_filter)
        clearButton = sheetView?.findViewById(R.id.tv_clear_all_button)
        testTypeContainer = sheetView?.findViewById(R.id.testTypeHolder)
        offlineTestCheckBox = sheetView?.findViewById(R.id.chk_offlinetest)
        onlineTestCheckBox = sheetView?.findViewById(R.id.chk_onlinetest)

        // On every show the sheet is forced fully expanded, then the course and batch sections (if
        // built) reload their rows from the applied selection.
        filterSheet.setOnShowListener {
            (it as BottomSheetDialog).findViewById<FrameLayout>(
                R.id.design_bottom_sheet
            )?.let { bottomSheet ->
                BottomSheetBehavior.from(bottomSheet).state =
                    BottomSheetBehavior.STATE_EXPANDED
            }
            courseSheetShown?.invoke()
            batchSheetShown?.invoke()
        }
        // Check-change listeners fire both for taps and for code that sets isChecked, so
        // clearSelections and restoreTestTypeSelection keep pendingTestTypeIds in step too.
        setTestTypeListeners()

        clearButton?.setOnClickListener { onClearAllClick(it) }
        closeIcon?.setOnClickListener { onCloseFilterClick(it) }
        // Apply reads every section into the applied state; Clear all only resets the widgets.
        applyButton?.setOnClickListener { onApplyFilterClick(it) }

        // Runs after every dismissal: close, Apply and the custom date option alike.
        filterSheet.setOnDismissListener { onFilterSheetDismiss(it) }

        filterSheet.setContentView(sheetView!!)
    }

    private fun setTestTypeListeners() {
        // Online Test
        onlineTestCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // The test modes must match the ones used in showTestTypeFilter,
                // readTestTypeSelection and restoreTestTypeSelection.
                pendingTestTypeIds.add(Constants.TestMode.Online.value)
            } else {
                pendingTestTypeIds.remove(Constants.TestMode.Online.value)
            }
        }

        // Offline Test
        offlineTestCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                pendingTestTypeIds.add(Constants.TestMode.Offline.value)
            } else {
                pendingTestTypeIds.remove(Constants.TestMode.Offline.value)
            }
        }
    }

    /**
     * Changes the refresh indicator only when its state differs.
     */
    override fun showRefreshing() {
        if (!binding.swipeRefresh.isRefreshing)
            binding.swipeRefresh.isRefreshing = true
    }

    override fun hideRefreshing() {
        if (binding.swipeRefresh.isRefreshing)
            binding.swipeRefresh.isRefreshing = false
    }

    @SuppressLint("SetTextI18n")
    override fun showAssignmentsList(assignments: ArrayList<AssignmentModel>) {
        // The first page replaces the list; appendAssignments adds the later pages.
        updateEmptyState(true)
        assignmentAdapter?.setAssignments(assignments)
    }

    /**
     * Adds a later page and makes sure the list, not the empty view, is showing.
     */
    override fun appendAssignments(assignments: ArrayList<AssignmentModel>) {
        updateEmptyState(true)
        assignmentAdapter?.addAssignments(assignments)
    }

    /**
     * Brings up the empty-state view, with text chosen from the active filters, and tells the
     * adapter no more pages follow.
     */
    override fun showNoMoreData() {
        isInitialState = false
        updateEmptyState(false)
        assignmentAdapter?.setEndReached()
    }

    /**
     * When nothing is active the date bounds are dropped, so the request carries no range; the
     * list is reloaded either way.
     */
    fun onFiltersChanged() {
        if (!hasActiveFilters()) {
            endDateText = null
            startDateText = null
        }
            applyFilters()

    }

    /**
     * The more-link shows only above 5 rows: 6 batches show it, 5 hide it. A batch with a null
     * name throws. When the tab has a batch filter, setupBatchFilter runs again here, rebinding
     * its listeners and replacing batchSheetShown.
     */
    override fun showBatches(batches: java.util.ArrayList<BatchProgressModel>) {
        batchViewMore?.visibility = if (batches.size > 5) View.VISIBLE else View.GONE
        batchViewMore?.text = getString(R.string.view_more)

        val temp: MutableList<MyBottomSheetDTO> = arrayListOf()

        for (batch in batches) {
            temp.add(MyBottomSheetDTO(batch.name!!, null, batch.batchId))
        }

        batchAdapter.setItems(temp)

        if (filterCounts.containsKey("Batches")) setupBatchFilter()
    }

    /**
     * Same as showBatches for courses, but the course section is not rebuilt here.
     */
    override fun showCourses(courses: java.util.ArrayList<CourseModel>) {
        courseViewMore?.visibility = if (courses.size > 5) View.VISIBLE else View.GONE
        courseViewMore?.text = getString(R.string.view_more)

        val temp: MutableList<MyBottomSheetDTO> = arrayListOf()

        for (course in courses) {
            temp.add(MyBottomSheetDTO(course.name!!, null, course.id))
        }

        courseAdapter.setItems(temp)
    }

    /**
     * Shows the batch section and wires its select-all toggle, the adapter's selection listener,
     * the list, the more-link and the batchSheetShown restore step; am is an alias for this
     * fragment.
     */
    @SuppressLint("SetTextI18n", "InflateParams")
    private fun setupBatchFilter() {
        val batchesLayout = sheetView?.findViewById<LinearLayout>(R.id.batches_layout)
        batchesLayout!!.visibility = View.VISIBLE

        val am = this

        val selectAll = sheetView?.findViewById<TextView>(R.id.tv_select_all)

        // The label and allSelected change at once, while the adapter change is posted to run
        // afterwards, so the adapter's onAllSelectionChanged callback can set the label again.
        selectAll?.setOnClickListener { view: View? ->
            if (am.allSelected) {
                Handler().post { am.batchAdapter.deselectAll() }
                selectAll.text = getString(R.string.select_all)
                am.allSelected = false
            } else {
                Handler().post { am.batchAdapter.selectAll() }
                selectAll.text = getString(R.string.deselect_all)
                am.allSelected = true
            }
        }

        batchAdapter.setSelectionListener(
            object : FilterListAdapter.FilterSelectionListener {
                // Keeps allSelected and the label in step when single rows are ticked.
                override fun onAllSelectionChanged(isAllSelected: Boolean) {
                    allSelected = isAllSelected

                    if (isAllSelected) {
                        selectAll?.text = getString(R.string.unselect_all)
                    } else {
                        selectAll?.text = getString(R.string.select_all)
                    }
                }

                override fun onSelectionCountChanged(count: Int) {
                    batchCountText?.text = CountFormatter.formatBatches(requireContext(), count)
                }
            }
        )

        batchRecycler = sheetView?.findViewById(R.id.rv_Batches)
        // Keeps the list out of nested scrolling with the sheet's scrolling content.
        batchRecycler?.isNestedScrollingEnabled = false
        batchRecycler?.adapter = batchAdapter

        batchViewMore = sheetView?.findViewById<TextView>(R.id.tv_view_more_less)!!
        // The label switches between the view-more and view-less strings and the adapter flips how
        // many rows it shows.
        batchViewMore!!.setOnClickListener { view: View? ->
            if (batchViewMore!!.getText().toString() == "VIEW MORE") {
                batchViewMore?.text = getString(R.string.view_less)
            } else {
                batchViewMore?.text = getString(R.string.view_more)
            }
            batchAdapter.toggleViewMore()
        }

        // The sheet's show listener runs this after it expands, with the course section's handler.
        batchSheetShown = {
            run {
                if (am.allSelected) {
                    selectAll?.text = getString(R.string.deselect_all)
                } else {
                    selectAll?.text = getString(R.string.select_all)
                }
                am.batchAdapter.clearSelection()
                am.batchAdapter.restoreSelection(selectedBatchIds)

                if (am.batchAdapter.isAllSelected()) {
                    am.batchAdapter.toggleViewMore()
                }
                // Any exception from check is logged instead of thrown.
                try {
                    dateRadioGroup?.check(selectedDateRange)
                } catch (e: Exception) {
                    Logger.warn(e)
                }
                batchViewMore?.text = getString(R.string.view_more)
                batchCountText?.text =
                    CountFormatter.formatBatches(requireContext(), selectedBatchIds.size)
            }
        }


        // Replaces the close listener set in initFilterSheet; both only dismiss the sheet.
        closeIcon?.setOnClickListener { view: View? ->
            filterSheet.dismiss()
        }
    }

    /**
     * Mirrors setupBatchFilter for courses, with its own views and restore step, which does not
     * touch the date option; it shares allSelected with the batch section.
     */
    @SuppressLint("SetTextI18n")
    private fun setupCourseFilter() {
        val coursesLayout = sheetView?.findViewById<LinearLayout>(R.id.courses_layout)
        coursesLayout!!.visibility = View.VISIBLE

        val am = this

        val selectAll = sheetView?.findViewById<TextView>(R.id.tv_courses_select_all)

        selectAll?.setOnClickListener { view: View? ->
            if (am.allSelected) {
                Handler().post { am.courseAdapter.deselectAll() }
                selectAll.text = getString(R.string.select_all)
                am.allSelected = false
            } else {
                Handler().post { am.courseAdapter.selectAll() }
                selectAll.text = getString(R.string.deselect_all)
                am.allSelected = true
            }
        }

        courseAdapter.setSelectionListener(
            object : FilterListAdapter.FilterSelectionListener {
                override fun onAllSelectionChanged(isAllSelected: Boolean) {
                    allSelected = isAllSelected

                    if (isAllSelected) {
                        selectAll?.text = getString(R.string.unselect_all)
                    } else {
                        selectAll?.text = getString(R.string.select_all)
                    }
                }

                override fun onSelectionCountChanged(count: Int) {
                    courseCountText?.text = CountFormatter.formatCourses(requireContext(), count)
                }
            }
        )

        courseRecycler = sheetView?.findViewById(R.id.rv_courses)
        courseRecycler?.isNestedScrollingEnabled = false
        courseRecycler?.adapter = courseAdapter

        courseViewMore = sheetView?.findViewById<TextView>(R.id.tv_courses_view_more_less)!!
        courseViewMore!!.setOnClickListener {
            if (courseViewMore?.getText().toString() == "VIEW MORE") {
                courseViewMore?.text = getString(R.string.view_less)
            } else {
                courseViewMore?.text = getString(R.string.view_more)
            }
            courseAdapter.toggleViewMore()
        }

        // Runs from the sheet's show listener before the batch step, restoring the rows from
        // selectedCourseIds.
        courseSheetShown = {
            if (am.allSelected) {
                selectAll?.text = getString(R.string.deselect_all)
            } else {
                selectAll?.text = getString(R.string.select_all)
            }
            am.courseAdapter.clearSelection()
            am.courseAdapter.restoreSelection(selectedCourseIds)

            if (am.courseAdapter.isAllSelected()) {
                am.courseAdapter.toggleViewMore()
            }
            courseViewMore?.text = getString(R.string.view_more)
            courseCountText?.text =
                CountFormatter.formatCourses(requireContext(), selectedCourseIds.size)
        }
    }


    /**
     * The rows come back through showBatches; userId falls back to -1.
     */
    private fun loadBatchReport() {
        val userId = metaData?.userId ?: -1
        presenter.loadBatchReport(userId, batchReportType)
    }


    /**
     * The rows come back through showCourses.
     */
    private fun loadCourseReport() {
        val userId = metaData?.userId ?: -1
        presenter.loadCourseReport(userId, courseReportType)
    }

    // ---------------- FILTER LOGIC ----------------

    private fun showTestTypeFilter() {
        testTypeContainer?.visibility = View.VISIBLE

        offlineTestCheckBox?.setOnClickListener { view: View? ->
            val isChecked = offlineTestCheckBox!!.isChecked
            if (isChecked) {
                testTypeIds.add(Constants.TestMode.Offline.value)
            } else {
                testTypeIds.remove(Constants.TestMode.Offline.value)
            }
        }

        onlineTestCheckBox?.setOnClickListener { view: View? ->
            val isChecked = onlineTestCheckBox!!.isChecked
            if (isChecked) {
                testTypeIds.add(Constants.TestMode.Online.value)
            } else {
                testTypeIds.remove(Constants.TestMode.Online.value)
            }
        }
    }

    /**
     * This has a side effect: it also switches the adapter's filter mark, so every call,
     * including the ones in updateEmptyState, changes the mark.
     */
    private fun hasActiveFilters(): Boolean {
        // A date option counts only when its id is above 0; for example, an Apply with no option
        // checked stores -1, which is not a date filter.
        val hasFilters =
            selectedBatchIds.size > 0 ||
                    selectedDateRange > 0 ||
                    selectedCourseIds.size > 0 ||
                    testTypeIds.size > 0

        // True whenever any filter is set, so a filtered result keeps the mark on.
        showFiltersApplied(hasFilters)
        return hasFilters
    }


    @SuppressLint("SetTextI18n")
    private fun updateEmptyState(showData: Boolean) {
        if (showData) {
            binding.assignmentRecycler.visibility = View.VISIBLE
            binding.emptyState.root.visibility = View.GONE
            return
        }

        binding.emptyState.root.visibility = View.VISIBLE

        if (hasActiveFilters()) {
            binding.assignmentRecycler.visibility = View.VISIBLE
        } else {
            binding.assignmentRecycler.visibility = View.GONE
        }

        if (!hasActiveFilters()) {
            binding.emptyState.emptyImage.setImageDrawable(
                Logger.getDrawable(R.drawable.empty_state_drawable, context)
            )

            // In the else branch the second assignment overwrites the first, so only the later
            // text is ever shown.
            when {
                presenter.isSubmittedTab -> {
                    binding.emptyState.emptyText.text =
                        metaData?.name + getString(R.string.has_not_sumitted_any_assignment)
                }

                presenter.isParentMode -> {
                    binding.emptyState.emptyText.text =
                        getString(R.string.your_ward_has_not_assigned_assignment)
                }

                else -> {
                    binding.emptyState.emptyText.text =
                        getString(R.string.studentnotSubmittedAssignment)
                    binding.emptyState.emptyText.text =
                        getString(R.string.studentnotSubmittedAssignments)
                }
            }
        } else {
            binding.emptyState.emptyText.text =
                getString(R.string.your_filters_returned_no_results)
            binding.emptyState.emptyImage.setImageDrawable(
                Logger.getDrawable(R.drawable.filtered_empty_state, context)
            )
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setupDateFilter() {
        dateContainer?.visibility = View.VISIBLE

        dateRadioGroup?.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->

            when (checkedId) {
                R.id.radio_btn_zero -> {
                    startDateText = null
                    endDateText = null
                }

                R.id.radio_btn_one -> {
                    startCalendar?.setTimeInMillis(System.currentTimeMillis())
                    startCalendar?.add(Calendar.DAY_OF_YEAR, -7)

                    endCalendar?.setTimeInMillis(System.currentTimeMillis())
                    startDateText = dateFormat?.format(startCalendar?.getTime())
                    endDateText = null
                }

                R.id.radio_btn_two -> {
                    startCalendar?.setTimeInMillis(System.currentTimeMillis())
                    startCalendar?.add(Calendar.DAY_OF_YEAR, -14)

                    endCalendar?.setTimeInMillis(System.currentTimeMillis())
                    startDateText = dateFormat?.format(startCalendar?.getTime())
                    endDateText = null
                }

                R.id.radio_btn_1_month -> {
                    startCalendar?.setTimeInMillis(System.currentTimeMillis())
                    startCalendar?.add(Calendar.DAY_OF_YEAR, -30)

                    endCalendar?.setTimeInMillis(System.currentTimeMillis())
                    startDateText = dateFormat?.format(startCalendar?.getTime())
                    endDateText = null
                }

                R.id.radio_btn_3_months -> {
                    startCalendar?.setTimeInMillis(System.currentTimeMillis())
                    startCalendar?.add(Calendar.DAY_OF_YEAR, -90)

                    endCalendar?.setTimeInMillis(System.currentTimeMillis())
                    startDateText = dateFormat?.format(startCalendar?.getTime())
                    endDateText = null
                }
            }
        }

        val one = sheetView?.findViewById<RadioButton>(R.id.radio_btn_one)
        val two = sheetView?.findViewById<RadioButton>(R.id.radio_btn_two)
        val three = sheetView?.findViewById<RadioButton>(R.id.radio_btn_three)
        val oneMonth = sheetView?.findViewById<RadioButton>(R.id.radio_btn_1_month)
        val threeMonth = sheetView?.findViewById<RadioButton>(R.id.radio_btn_3_months)

        // The heading and option labels come from string resources here, not from the layout.
        headingText?.text = getString(co.jarvis.seth.R.string.filter)
        one?.text = getString(co.jarvis.seth.R.string.last_7_days)
        two?.text = getString(co.jarvis.seth.R.string.last_14_days)
        oneMonth?.text = getString(co.jarvis.seth.R.string.last_1_month)
        threeMonth?.text = getString(co.jarvis.seth.R.string.last_3_months)
        three?.text = getString(co.jarvis.seth.R.string.custom_date)
        // The pending batch choice is saved before the sheet is dismissed, because the next show
        // clears the batch adapter. v.id, the custom button's id, travels through both pickers and
        // becomes selectedDateRange.
        three?.setOnClickListener { v: View ->
            batchAdapter.selectedIds?.let { batchFilterIds.addAll(it) }
            showStartDatePicker(v.id)
            filterSheet.dismiss()
        }
        // Checks the applied option when the section is built; at setUp selectedDateRange is still
        // 0.
        try {
            dateRadioGroup?.check(selectedDateRange)
        } catch (e: Exception) {
            Logger.warn(e)
        }
    }

    /**
     * Opens at today, allows any day from epoch 0 to now, and on a choice hands on to the end
     * picker with the same id.
     */
    private fun showStartDatePicker(id: Int) {
        val datePickerFragment = DatePickerFragment()
        datePickerFragment.setTitle(getString(R.string.start_date))

        val calendar = Calendar.getInstance()
        datePickerFragment.setDate(
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        datePickerFragment.setMinDate(0)
        datePickerFragment.setMaxDate(System.currentTimeMillis())
        datePickerFragment.setOnDateSetListener { year: Int, month: Int, dayOfMonth: Int ->
            this.onStartDateSelected(
                id,
                year,
                month,
                dayOfMonth
            )
        }
        datePickerFragment.show(fragmentManager!!, DatePickerFragment.TAG)
    }

    /**
     * The earliest allowed end is the chosen start, so the end cannot come before the start; the
     * latest is now.
     */
    private fun showEndDatePicker(id: Int) {
        val datePickerFragment = DatePickerFragment()
        datePickerFragment.setTitle(getString(R.string.end_date))

        val calendar = Calendar.getInstance()
        datePickerFragment.setDate(
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        datePickerFragment.setMinDate(startCalendar!!.getTimeInMillis())
        datePickerFragment.setMaxDate(System.currentTimeMillis())
        datePickerFragment.setOnDateSetListener { year: Int, month: Int, dayOfMonth: Int ->
            this.onEndDateSelected(
                id,
                year,
                month,
                dayOfMonth
            )
        }
        datePickerFragment.show(fragmentManager!!, DatePickerFragment.TAG)
    }

    /**
     * Only year, month and day change, so the time of day stays whatever startCalendar held
     * before.
     */
    private fun onStartDateSelected(id: Int, year: Int, month: Int, dayOfMonth: Int) {
        startCalendar?.set(Calendar.YEAR, year)
        startCalendar?.set(Calendar.MONTH, month)
        startCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        showEndDatePicker(id)
    }

    /**
     * Only this path sets both date texts. The applied course and test choices stay as they were.
     */
    private fun onEndDateSelected(id: Int, year: Int, month: Int, dayOfMonth: Int) {
        endCalendar?.set(Calendar.YEAR, year)
        endCalendar?.set(Calendar.MONTH, month)
        endCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        startDateText = dateFormat?.format(startCalendar?.getTime())
        endDateText = dateFormat?.format(endCalendar?.getTime())

        // The custom range records the radio button id passed through both pickers, so reopening
        // the sheet re-checks that button through dateRadioGroup.check(selectedDateRange). It
        // applies the batch selection saved when the custom option was chosen.
        selectedDateRange = id
        selectedBatchIds.clear()
        selectedBatchIds.addAll(batchFilterIds)
        batchFilterIds.clear()
        showFiltersApplied(true)
        applyFilters()
    }

    /**
     * Sends the applied sets themselves along with the date texts; tab must be non-null, which
     * setUp ensures before any listener exists.
     */
    private fun applyFilters() {
        val userId = metaData?.userId ?: -1

        presenter.loadFilteredAssignments(
            userId = userId,
            tabType = tab!!.tabCategory,
            batchIds = selectedBatchIds,
            courseIds = selectedCourseIds,
            startDate = startDateText,
            endDate = endDateText,
            testTypeIds = testTypeIds,
        )
    }

    // ---------------- UI HELPERS ----------------

    private fun showFilterSheet() {
        trackFilterClick("ProfileAssignmentFilterClick")
        filterSheet.show()
    }

    private fun trackFilterClick(eventName: String) {
        metaData?.userId
    }

    /**
     * The sheet must exist before any section; each section is built only if its key is present,
     * with course before batch.
     */
    private fun restoreFilterSections() {
        initFilterSheet()
        if (filterCounts.containsKey("Course"))
        setupCourseFilter()
        if (filterCounts.containsKey("Date"))
        setupDateFilter()
        if (filterCounts.containsKey("Batches"))
        setupBatchFilter()
        if (filterCounts.containsKey("Test"))
        showTestTypeFilter()
    }

    /**
     * Setting isChecked fires the check-change listeners, so pendingTestTypeIds is refilled to
     * match testTypeIds.
     */
    private fun restoreTestTypeSelection() {
        onlineTestCheckBox?.isChecked = testTypeIds.contains(Constants.TestMode.Online.value)
        offlineTestCheckBox?.isChecked = testTypeIds.contains(Constants.TestMode.Offline.value)
    }

    /**
     * Resets only the widgets and, through the check-change listeners, pendingTestTypeIds; the
     * applied sets stay until Apply or resetFilters.
     */
    private fun clearSelections() {
        batchAdapter.clearSelection()
        courseAdapter.clearSelection()
        offlineTestCheckBox?.isChecked = false
        offlineTestCheckBox?.isSelected = false
        onlineTestCheckBox?.isChecked = false
        onlineTestCheckBox?.isSelected = false
        try {
            dateRadioGroup?.clearCheck()
        } catch (e: Exception) {
            Logger.warn(e)
        }
    }

    /**
     * Resets only the applied state; the widgets are left as they are.
     */
    private fun resetFilters() {
        selectedCourseIds.clear()
        selectedBatchIds.clear()
        testTypeIds.clear()
        selectedDateRange = 0

        filtersCleared = false
        startDateText = null
        endDateText = null
    }

    /**
     * Reloads unfiltered data and clears both the widgets and the applied filter, so the mark goes
     * off; the empty state is redrawn only after the end of data has been reached once.
     */
    private fun onRefresh() {
        val userId = metaData?.userId ?: -1
        presenter.refreshData(
            userId,
            tab!!.tabCategory
        )
        clearSelections()
        resetFilters()
        // Kept in the companion, so it is shared by every instance of this fragment.
        refreshRequested = true
        showFiltersApplied(false)
        if (!isInitialState) updateEmptyState(false)
    }

    /**
     * Does nothing until the adapter exists.
     */
    private fun showFiltersApplied(applied: Boolean) {
        assignmentAdapter?.setFiltersApplied(applied)
    }

    /**
     * Assignments without a deeplink are ignored.
     */
    override fun openDeeplink(assignmentModel: AssignmentModel) {
        assignmentModel.deeplink?.let {
            DeeplinkNavigator.navigate(requireContext(),it)
        }
    }

    fun onCloseFilterClick(view: View) {
        filterSheet.dismiss()
    }

    /**
     * Only the widgets are cleared. Closing without Apply restores the applied choices on dismiss
     * and next show, while Apply afterwards resets the applied state first.
     */
    fun onClearAllClick(view: View?) {
        filtersCleared = true
        clearSelections()
    }

    /**
     * For example, with online ticked, batch 3 ticked and no date option: testTypeIds becomes
     * {online}, selectedDateRange -1, selectedBatchIds {3}, so filters are active and the request
     * has no dates. The closing dismiss then re-checks the date option and refills
     * pendingTestTypeIds.
     */
    fun onApplyFilterClick(view: View?) {
        if (filtersCleared) {
            resetFilters()
        }
        readTestTypeSelection()

        testTypeIds.clear()
        for (testTypeId in pendingTestTypeIds) {
            testTypeIds.add(testTypeId)
        }


        filtersApplied = true

        // This is -1 when no option is checked.
        selectedDateRange = dateRadioGroup?.checkedRadioButtonId!!

        selectedBatchIds.clear()
        batchAdapter.selectedIds?.let { selectedBatchIds.addAll(it) }

        selectedCourseIds.clear()
        courseAdapter.selectedIds?.let { selectedCourseIds.addAll(it) }

        hasActiveFilters()
        onFiltersChanged()

        filterSheet.dismiss()
    }

    /**
     * Rebuilds pendingTestTypeIds from the boxes' current state.
     */
    private fun readTestTypeSelection() {
        pendingTestTypeIds.clear()
        if (onlineTestCheckBox?.isChecked!!) {
            pendingTestTypeIds.add(Constants.TestMode.Online.value)
        }
        if (offlineTestCheckBox?.isChecked!!) {
            pendingTestTypeIds.add(Constants.TestMode.Offline.value)
        }
    }

    /**
     * When the applied date option differs from the checked one, checking it runs
     * setupDateFilter's listener, which recomputes a preset range from the current time. Clearing
     * pendingTestTypeIds before restoreTestTypeSelection lets its listeners rebuild the set from
     * testTypeIds alone.
     */
    fun onFilterSheetDismiss(dialog: DialogInterface?) {
        try {
            dateRadioGroup?.check(selectedDateRange)
        } catch (e: Exception) {
            Logger.warn(e)
        }
        pendingTestTypeIds.clear()
        restoreTestTypeSelection()
    }

    companion object {
        private var refreshRequested: Boolean = false

        /**
         * Stores the metaData as a parcelable and the tab as Gson JSON, under the keys
         * BaseFragment provides.
         */
        fun newInstance(data: MetaData?, tab: Tab): AssignmentFilterFragment {
            val args = Bundle()
            args.putParcelable(BaseFragment.metaDataKey(), data)
            args.putString(BaseFragment.tabKey(), Gson().toJson(tab, Tab::class.java))
            val fragment = AssignmentFilterFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
