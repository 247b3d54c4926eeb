/*
 * Shows one test's batch-level results: the test header, appeared/total counts, average and max
 * marks or average time, a grade chart, and a paged, sortable student list with a per-student
 * bottom sheet. onCreateView inflates the binding and calls initDependencies, which injects the
 * presenter and attaches this view. setupViews then reads the test and stats from the arguments,
 * falling back to the host activity's stats when none arrived. The sort fields hold the user's
 * last chosen sort, and every later page request reuses them, whether from the initial load or the
 * scroll listener. The host activity must implement TestStatsHost, which onAttach enforces.
 */
package app.ui.teststats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.enums.Constants;
import app.enums.CountFormatter;
import app.enums.ImageLoader;
import app.enums.Logger;

import co.classplus.app.data.model.base.TestBaseModel;
import co.classplus.app.data.model.student.TestLinkModel;
import co.classplus.app.data.model.tests.stats.BatchStats;
import co.classplus.app.data.model.tests.stats.StudentMarks;
import co.classplus.app.data.model.tests.stats.TestGrades;
import co.classplus.app.data.model.tests.student.StudentTestStatsv2;
import co.classplus.app.ui.common.leaderboard.LeaderBoardActivity;
import co.classplus.app.ui.student.cms.web.CMSWebviewActivity;
import co.jarvis.seth.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import adapters.SectionsAdapter;
import adapters.StudentStatsAdapter;

import base.BaseFragment;

import presenters.PagedPresenter;
import presenters.TestStatsView;

import analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.inject.Inject;

import utils.AppExtensionsKt;

import charts.GradeChartRenderer;

import co.jarvis.seth.databinding.FragmentTestStatsBinding;

/**
 * Acts as the presenter's view, the listener for the student and section adapters, and the single
 * click handler for the edit, leaderboard and two sort controls.
 */
public class TestStatsFragment extends BaseFragment implements TestStatsView, StudentStatsAdapter.StudentItemListener, SectionsAdapter.SectionClickListener, View.OnClickListener {

    public static final String TAG = TestStatsFragment.class.getSimpleName();
    public FragmentTestStatsBinding binding;
    public TestBaseModel testModel;
    public BatchStats batchStats;
    /**
     * Each flag holds the direction the next tap on its header will request; it flips after every
     * request, and the name and score flags flip independently.
     */
    public boolean nameSortAscending = true, scoreSortAscending = true;
    public StudentStatsAdapter studentAdapter;
    public TestStatsHost host;
    /**
     * Stays null until a sort header is tapped, and is passed as-is to the first fetch in
     * setupStudentList and to every page fetch.
     */
    public String sortField;
    /**
     * Mirrors the direction sent with the last sort request, so later pages load in that same
     * order.
     */
    public Boolean sortOrder = true;
    public boolean isOnlineTest;

    /**
     * Null until initDependencies runs the injector, so it must not be used before onCreateView.
     */
    @Inject
    public PagedPresenter<TestStatsView> presenter;

    /**
     * Supplies fallback stats, the tutor and permission checks, and the marks editor to this
     * fragment.
     */
    public interface TestStatsHost {
        BatchStats getBatchStats();

        boolean isTutor();

        void openMarksEditor();

        boolean canEditMarks();
    }

    /**
     * Only a toast is shown; the list and counts already on screen are left as they are.
     */
    @Override
    public void onStatsError() {
        showToast(R.string.error_fetching_stats_try_again);
    }

    @Override
    public void onStatsFetched(StudentTestStatsv2 stats) {
        // nothing to do here
    }

    @Override
    public void onLinkClicked(TestLinkModel.TestLink link, TestBaseModel model) {
        // nothing to do here
    }

    @Override
    public void onRetry() {
        // nothing to do here
    }

    @Override
    public void onRefreshed(boolean isRefresh) {
        // nothing to do here
    }

    @Override
    public void onLoadFinished() {
        // nothing to do here
    }

    /**
     * The three argument keys must match the keys setupViews reads back.
     */
    public static TestStatsFragment newInstance(BatchStats batchStats, TestBaseModel testModel, boolean isOnlineTest) {
        TestStatsFragment statsFragment = new TestStatsFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_test", testModel);
        args.putParcelable("PARAM_TEST_STATS", batchStats);
        args.putBoolean("param_is_online_test", isOnlineTest);
        statsFragment.setArguments(args);
        return statsFragment;
    }

    /**
     * Has three outcomes. Argument stats with at least one appeared student are used directly.
     * Otherwise the host's stats are tried. If those are also null or have zero appeared students,
     * only the add-marks view is shown. For example, argument stats with 0 appeared and host stats
     * with 5 appeared fill the screen from the host's stats.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void setupViews(View view) {
        testModel = getArguments().getParcelable("param_test");
        batchStats = getArguments().getParcelable("PARAM_TEST_STATS");
        isOnlineTest = getArguments().getBoolean("param_is_online_test");

        // Runs before the stats check because it reads only testModel, so the header shows even
        // when there is no data.
        populateTestInfo();
        if (batchStats == null || batchStats.getAppearedStudents() <= 0) {
            batchStats = host.getBatchStats();
            if (batchStats == null || batchStats.getAppearedStudents() <= 0) {
                binding.llNoData.setVisibility(View.GONE);
                binding.svTestDetails.setVisibility(View.GONE);
                binding.bEditMarks.setVisibility(View.GONE);
                binding.newAddMarks.setVisibility(View.VISIBLE);
            } else {
                populateStats();
                setupGradeChart();
                setupStudentList();

                binding.newAddMarks.setVisibility(View.GONE);
                binding.llNoData.setVisibility(View.VISIBLE);
                binding.svTestDetails.setVisibility(View.VISIBLE);
                binding.bEditMarks.setVisibility(View.VISIBLE);
                // Online tests hide the edit button, while the bottom button row is shown for both
                // online and offline tests.
                if(isOnlineTest) {
                    binding.bEditMarks.setVisibility(View.GONE);
                    binding.llBottomButtons.setVisibility(View.VISIBLE);
                } else {
                    binding.llBottomButtons.setVisibility(View.VISIBLE);
                    binding.bEditMarks.setText(R.string.edit_marks);
                }
            }
        } else {
            populateStats();
            setupGradeChart();
            setupStudentList();

            binding.newAddMarks.setVisibility(View.GONE);
            binding.llNoData.setVisibility(View.VISIBLE);
            binding.svTestDetails.setVisibility(View.VISIBLE);
            binding.bEditMarks.setVisibility(View.VISIBLE);
            if(isOnlineTest) {
                binding.bEditMarks.setVisibility(View.GONE);
                binding.llBottomButtons.setVisibility(View.VISIBLE);
            } else {
                binding.llBottomButtons.setVisibility(View.VISIBLE);
                binding.bEditMarks.setText(R.string.edit_marks);
            }
        }

        setClickListeners();
    }

    public final void setClickListeners() {
        binding.bEditMarks.setOnClickListener(this);
        binding.bShowLeaderBoard.setOnClickListener(this);
        binding.llStudents.setOnClickListener(this);
        binding.llScore.setOnClickListener(this);
    }

    /**
     * Injection must come before attachView, because the presenter field stays null until the
     * injector sets it.
     */
    public final void initDependencies(View view) {
        getFragmentComponent().inject(this);
        presenter.attachView(this);
        bindRootView((ViewGroup) view);
    }

    /**
     * The grade section is hidden for the TB_CMS provider. When grades are null the method returns
     * early, so the section can stay visible with no chart drawn.
     */
    public final void setupGradeChart() {
        binding.llGradeParent.setVisibility(AppExtensionsKt.toVisibleOrGone(testModel.getOnlineTestType() != Constants.TestProvider.TB_CMS.getValue()));

        if (batchStats.getGrades() == null) {
            return;
        }

        GradeChartRenderer gradeChartRenderer = new GradeChartRenderer();
        gradeChartRenderer.render(binding.gcGradeChart, TestGrades.getGradeValues(batchStats.getGrades()), getGradeLabels());
    }

    /**
     * Labels go to the renderer in A to F order, beside the values from TestGrades.getGradeValues.
     */
    public final ArrayList<String> getGradeLabels() {
        ArrayList<String> renderList = new ArrayList<>();
        renderList.add(getString(R.string.grade_a));
        renderList.add(getString(R.string.grade_b));
        renderList.add(getString(R.string.grade_c));
        renderList.add(getString(R.string.grade_d));
        renderList.add(getString(R.string.grade_e));
        renderList.add(getString(R.string.grade_f));

        return renderList;
    }

    @Override
    public void onStudentClick(StudentMarks student, boolean viewReport) {
        showStudentSheet(student, viewReport);
    }

    /**
     * For online tests the utility slot shows average time: in minutes when
     * CountFormatter.getMinutes returns a positive number, otherwise in seconds, for example under
     * a minute. For offline tests it shows max marks instead. Marks use two decimals in the
     * default locale, so an average of 12.5 shows as "12.50", or "12,50" in a comma-decimal
     * locale.
     */
    public final void populateStats() {
        binding.tvAppeared.setText(String.valueOf(batchStats.getAppearedStudents()));
        binding.tvTotal.setText(getString(R.string.slash_with_integer, batchStats.getTotalStudents()));

        if (isOnlineTest) {
            binding.tvStatsTime.setVisibility(View.VISIBLE);
            binding.tvHeaderUtility.setText(R.string.avg_time_taken);
            if (CountFormatter.getMinutes(batchStats.getAvgTimeTaken()) > 0) {
                binding.tvUtility.setText(String.valueOf(CountFormatter.getMinutes(batchStats.getAvgTimeTaken())));
                binding.tvStatsTime.setText(R.string.mins);
            } else {
                binding.tvUtility.setText(String.valueOf(CountFormatter.getSeconds(batchStats.getAvgTimeTaken())));
                binding.tvStatsTime.setText(R.string.sec);
            }
        } else {
            binding.tvStatsTime.setVisibility(View.GONE);
            binding.tvHeaderUtility.setText(R.string.max_marks);
            binding.tvUtility.setText(String.format(Locale.getDefault(), "%.2f", batchStats.getMaxMarks()));
        }

        binding.tvAverage.setText(String.format(Locale.getDefault(), "%.2f", batchStats.getAvgMarks()));
        binding.tvMaxMarks.setText(String.format(Locale.getDefault(), " /%.2f", batchStats.getMaxMarks()));

        // The average-grade row appears only when the grade string is non-empty.
        if(AppExtensionsKt.isNotEmpty(batchStats.getAvgGrade())) {
            binding.rlAvg.setVisibility(View.VISIBLE);
            binding.tvAvgGrade.setText(batchStats.getAvgGrade());
        } else {
            binding.rlAvg.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding must exist before initDependencies and setupViews, since every view update
        // goes through it.
        binding = FragmentTestStatsBinding.inflate(inflater, container, false);
        initDependencies(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, so later host calls can assume the activity provides stats and
        // permissions.
        if (context instanceof TestStatsHost) {
            host = (TestStatsHost) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement TestStatsHost");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment no longer refers to the activity.
        host = null;
    }

    /**
     * Online and practice tests from CLP_CMS or TB_CMS show "start - end" when both times exist,
     * or only the start when the end is missing. Other providers show "ends at", and offline tests
     * show "starts at". When no branch applies, for example when the start time is null,
     * tutorTestFrom keeps its layout text.
     */
    public final void populateTestInfo() {
        binding.testInfo.tutorTestName.setText(testModel.getTestName());
        binding.testInfo.tutorById.setText(getString(R.string.by_person, testModel.getTutorName()));
        binding.testInfo.ivSaved.setVisibility(View.GONE);

        binding.testInfo.ivLive.setVisibility(AppExtensionsKt.toVisibleOrGone(testModel.getTestType() == Constants.TestMode.Online.getValue()));
        binding.testInfo.ivScheduled.setVisibility(AppExtensionsKt.toVisibleOrGone(testModel.getTestType() == Constants.TestMode.Offline.getValue()));
        binding.testInfo.ivPracticeTest.setVisibility(AppExtensionsKt.toVisibleOrGone(testModel.getTestType() == Constants.TestMode.Practice.getValue()));

        if (testModel.getTestType() == Constants.TestMode.Online.getValue() || testModel.getTestType() == Constants.TestMode.Practice.getValue()) {
            if(testModel.getOnlineTestType() == Constants.TestProvider.CLP_CMS.getValue() || testModel.getOnlineTestType() == Constants.TestProvider.TB_CMS.getValue()) {
                if(testModel.getStartTime() != null && testModel.getEndTime() != null) {
                    String extra = String.format(Locale.getDefault(), "%s - %s", presenter.formatTime(testModel.getStartTime()), presenter.formatTime(testModel.getEndTime()));
                    binding.testInfo.tutorTestFrom.setText(extra);
                } else if(testModel.getStartTime() != null && testModel.getEndTime() == null){
                    String extra = String.format(Locale.getDefault(), "%s", presenter.formatTime(testModel.getStartTime()));
                    binding.testInfo.tutorTestFrom.setText(extra);
                }
            } else {
                if (testModel.getEndTime() != null) {
                    String endTime = getString(R.string.label_ends_at_xs, presenter.formatTime(testModel.getEndTime()));
                    binding.testInfo.tutorTestFrom.setText(endTime);
                }
            }
        } else {
            if (testModel.getStartTime() != null) {
                String startTime = getString(R.string.label_starts_at_xs, presenter.formatTime(testModel.getStartTime()));
                binding.testInfo.tutorTestFrom.setText(startTime);
            }
        }

        binding.testInfo.llAttachments.attachmentsContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // The null check covers destruction before onCreateView has injected the presenter.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    /**
     * An empty page changes nothing; populateNew is passed on to the adapter unchanged.
     */
    @Override
    public void updateStudentList(BatchStats stats, boolean populateNew) {
        if (!stats.getStudents().isEmpty()) {
            studentAdapter.addStudents(stats.getStudents(), populateNew);
        }
    }

    /**
     * The request uses the current flag, which is then saved as the active sort and flipped. For
     * example, the first tap sends ascending true and stores sortOrder true, and the second tap
     * sends false.
     */
    public void onScoreSortClick() {
        if (presenter != null) {
            presenter.fetchStudentStats(true, testModel.getBatchTestId(), "scoredMarks", scoreSortAscending, testModel.getOnlineTestType());
            sortField = "scoredMarks";
            sortOrder = scoreSortAscending;
            scoreSortAscending = !scoreSortAscending;
        }
    }

    public void onNameSortClick() {
        if (presenter != null) {
            presenter.fetchStudentStats(true, testModel.getBatchTestId(), "name", nameSortAscending, testModel.getOnlineTestType());
            sortField = "name";
            sortOrder = nameSortAscending;
            nameSortAscending = !nameSortAscending;
        }
    }

    /**
     * The leaderboard button is made visible only for non-TB_CMS tests with more than three
     * appeared students and resultCheck YES; nothing here hides it in other cases. The adapter
     * starts from the students in batchStats, and then the first page is requested with refresh
     * true and the current sort, whose field is null on first load.
     */
    public final void setupStudentList() {
        if(testModel.getOnlineTestType() != Constants.TestProvider.TB_CMS.getValue()){
            if (batchStats.getAppearedStudents() > 3 && testModel.getResultCheck() == Constants.YesNoInvalid.YES.getValue()) {
                binding.bShowLeaderBoard.setVisibility(View.VISIBLE);
            }
        }

        studentAdapter = new StudentStatsAdapter(getActivity(), batchStats.getStudents(), batchStats.getMaxMarks(), this, false, (batchStats.getIsSectionsEnabled() == Constants.YesNoInvalid.YES.getValue()));
        studentAdapter.setOnlineTest(testModel.getTestType() == Constants.TestMode.Online.getValue());
        binding.rvStudentScores.setHasFixedSize(true);
        binding.rvStudentScores.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.rvStudentScores.setAdapter(studentAdapter);
        presenter.fetchStudentStats(true, testModel.getBatchTestId(), sortField, sortOrder, testModel.getOnlineTestType());

        // Loads the next page once the last item becomes visible
        binding.rvStudentScores.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                try {
                    // Fires when the last item is on screen. For example, with 20 items and the
                    // last visible index at 19, 19 + 1 equals 20, so the next page loads unless a
                    // load is running or the presenter reports no more items. Any exception here
                    // is printed and swallowed, so scrolling goes on.
                    if (layoutManager.findLastVisibleItemPosition() + 1 == recyclerView.getAdapter().getItemCount()) {
                        if (!presenter.isLoading() && presenter.hasMoreItems()) {
                            presenter.fetchStudentStats(false, testModel.getBatchTestId(), sortField, sortOrder, testModel.getOnlineTestType());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Non-tutors get no response at all; tutors without edit permission see an access toast.
     */
    public void onEditMarksClick() {
        if (host.isTutor()) {
            if (host.canEditMarks()) {
                host.openMarksEditor();
            } else {
                showToast(R.string.faculty_access_error);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_edit_marks:
                onEditMarksClick();
                break;
            case R.id.b_show_leaderBoard:
                openLeaderboard();
                break;
            case R.id.ll_score:
                onScoreSortClick();
                break;
            case R.id.ll_students:
                onNameSortClick();
                break;
        }
    }

    /**
     * Online tests log an event and open the leaderboard with TYPE_BOTH. Other tests open it with
     * TYPE_BATCH_ONLY and log an event only for practice tests. The test id comes from batchStats'
     * test details, not from testModel.
     */
    public void openLeaderboard() {
        if(isOnlineTest) {
            logEvent("batch_online_test_leaderboard_click", testModel);
            startActivity(new Intent(getActivity(), LeaderBoardActivity.class)
                    .putExtra("PARAM_BATCH_TEST_ID", testModel.getBatchTestId())
                    .putExtra("PARAM_TEST_ID", batchStats.getTestDetails().getTestId())
                    .putExtra("PARAM_TYPE", "TYPE_BOTH"));
        } else {
            if (testModel.getTestType() == Constants.TestMode.Practice.getValue()) {
                logEvent("batch_dpp_leaderboard_click",testModel);
            }
            startActivity(new Intent(getActivity(), LeaderBoardActivity.class)
                    .putExtra("PARAM_BATCH_TEST_ID", testModel.getBatchTestId())
                    .putExtra("PARAM_TEST_ID", batchStats.getTestDetails().getTestId())
                    .putExtra("PARAM_TYPE", "TYPE_BATCH_ONLY"));
        }
    }

    /**
     * tutor_id is added only when the presenter reports a tutor login. Any failure while building
     * or sending the event is logged as a warning, so the navigation that follows still happens.
     */
    public final void logEvent(String eventName, TestBaseModel testModel) {
        try {
            HashMap<String, Object> props = new HashMap<>();
            props.put("batch_id", testModel.getBatchId());
            props.put("batch_name", testModel.getBatchName());
            props.put("test_name", testModel.getTestName());

            if (presenter != null && presenter.isLoggedInAsTutor()) {
                props.put("tutor_id", presenter.getDataManager().getUserId());
            }

            Analytics.INSTANCE.track(eventName, props, requireContext());
        } catch (Exception e) {
            Logger.warn(e);
        }
    }

    /**
     * When marks are null, both score and grade show N/A. The sections list gets an adapter only
     * when the student has sections. viewSolutionButton decides whether the footer button opens
     * the report or dismisses the sheet.
     */
    public final void showStudentSheet(StudentMarks studentMarks, boolean viewSolutionButton) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext());
        // No parent is given because setContentView places the view inside the dialog.
        View bottomSheetView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_test_stats, null);

        ImageView ivStudent = bottomSheetView.findViewById(R.id.iv_student_image);
        TextView tvStudent = bottomSheetView.findViewById(R.id.tv_student_name);
        TextView tvScore = bottomSheetView.findViewById(R.id.tv_score);
        TextView tvGrade = bottomSheetView.findViewById(R.id.tv_grade);
        RecyclerView rvSections = bottomSheetView.findViewById(R.id.rv_sections);
        TextView buttonDone = bottomSheetView.findViewById(R.id.tv_done);

        ImageLoader.loadImage(ivStudent, studentMarks.getImageUrl(), studentMarks.getName());
        tvStudent.setText(studentMarks.getName());

        if(studentMarks.getMarks() == null) {
            tvScore.setText(R.string.n_a);
            tvGrade.setText(R.string.n_a);
        } else {
            tvScore.setText(getString(R.string.total_score_two_floating_points, studentMarks.getMarks()));
            tvGrade.setText(getString(R.string.grade_string, studentMarks.getGrade()));
        }

        if(studentMarks.getSectionsList() != null) {
            rvSections.setAdapter(new SectionsAdapter(requireContext(), studentMarks.getSectionsList(), false, true, this));
        }

        if (viewSolutionButton) {
            buttonDone.setText(R.string.view_report);
            buttonDone.setOnClickListener(v -> openSolutionUrl(studentMarks, v));
        } else {
            buttonDone.setText(R.string.done);
            buttonDone.setOnClickListener(v -> dismissSheet(bottomSheetDialog, v));
        }

        bottomSheetDialog.setContentView(bottomSheetView);
        bottomSheetDialog.show();
    }

    /**
     * Opens the student's solution URL in the CMS web view.
     */
    private void openSolutionUrl(StudentMarks student, View view) {
        requireContext().startActivity(new Intent(requireContext(), CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", student.getSolutionUrl()));
    }

    /**
     * The View parameter matches the click-listener lambda that calls this method.
     */
    public static void dismissSheet(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }
}
