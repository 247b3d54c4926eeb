/*
 * Lets the user pick students of one batch and hands the picked ones to the host activity.
 * onAttach requires the host to implement StudentSelectListener. onCreateView injects dependencies
 * and attaches the presenter, and setupViews asks the presenter for the students of the batch code
 * passed to newInstance. When the list arrives, a child item-selector fragment is added and filled
 * once its view is ready. Its submit action filters the ticked items and sends them to the
 * listener, which is dropped in onDestroy and onDetach.
 */
package app.ui.studentselect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import co.classplus.app.data.model.base.StudentBaseModel;
import co.classplus.app.data.model.studentlist.StudentListModel;
import co.classplus.app.ui.base.Selectable;
import co.classplus.app.ui.common.utils.multiitemselector.ItemSelectorFragment;
import co.jarvis.seth.R;

import base.BaseFragment;

import java.util.ArrayList;

import javax.inject.Inject;

import co.jarvis.seth.databinding.FragmentStudentListBinding;

public class StudentSelectFragment extends BaseFragment implements StudentListView {

    public static final String TAG = StudentSelectFragment.class.getSimpleName();

    /**
     * Argument key for the batch code; setupViews reads it back, so the fragment must be built
     * through newInstance.
     */
    private static final String PARAM_BATCH_CODE = "PARAM_BATCH_CODE";
    public StudentSelectListener listener;
    public ItemSelectorFragment itemSelector;
    public FragmentStudentListBinding binding;

    @Inject
    public StudentSelectPresenter<StudentListView> presenter;

    public static StudentSelectFragment newInstance(String batchCode) {

        StudentSelectFragment fragment = new StudentSelectFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_BATCH_CODE, batchCode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here at attach time lets submitSelection call the listener without any type
        // check.
        if (context instanceof StudentSelectListener) {
            listener = (StudentSelectListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement StudentSelectListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentStudentListBinding.inflate(inflater, container, false);
        initViews(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void showLoading() {
        binding.loadingLayout.loadingView.setVisibility(View.VISIBLE);
        super.showLoading();
    }

    @Override
    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void setupViews(View view) {
        // The arguments are only filled by newInstance, so a fragment created with the bare
        // constructor fails here.
        presenter.fetchStudents(getArguments().getString(PARAM_BATCH_CODE));
    }

    @Override
    public void onStudentListLoaded(StudentListModel.StudentList students) {
        // Each loaded list adds a new selector and replaces itemSelector. The commit is
        // asynchronous, so the selector's view does not exist yet when this returns.
        showSelectorFragment();
        // the students are handed over once the selector is ready
        itemSelector.setViewReadyListener(() -> populateStudents(students));
    }

    private void populateStudents(StudentListModel.StudentList students) {
        // Runs from the selector's view-ready callback, so the selector's views exist when items
        // are set and refreshed.
        itemSelector.setItems(students.getStudents());
        itemSelector.refreshItems();
    }

    @Override
    public void hideLoading() {
        binding.loadingLayout.loadingView.setVisibility(View.GONE);
        super.hideLoading();
    }

    public final void initViews(View view) {
        // Injection has to come before attachView, because presenter stays null until the
        // component fills it.
        getFragmentComponent().inject(this);
        presenter.attachView(StudentSelectFragment.this);
        bindRootView((ViewGroup) view);
    }

    public final void showSelectorFragment() {

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        // Starts with an empty list and the save-and-continue label; the real students arrive
        // later through populateStudents.
        itemSelector = ItemSelectorFragment.newInstance(new ArrayList<>(), getString(R.string.save_and_continue), true);
        itemSelector.setSubmitListener(this::submitSelection);

        // The selector is tagged and added to the back stack under ItemSelectorFragment.TAG.
        fragmentTransaction.add(R.id.frame_layout, itemSelector,
                ItemSelectorFragment.TAG).addToBackStack(ItemSelectorFragment.TAG);
        fragmentTransaction.commit();
    }

    private void submitSelection() {
        // No student ticked shows a message and the listener is not called.
        if(itemSelector.getItems()==null || filterSelected(itemSelector.getItems()).isEmpty()) {
            showToast(getString(R.string.select_at_least_one_student_double_exclamation));
        } else {
            listener.onStudentsSelected(filterSelected(itemSelector.getItems()));
        }
    }

    /**
     * Keeps only the ticked items in their original order and casts each to StudentBaseModel, so
     * every item given to the selector must be a student. For items A (ticked), B and C (ticked),
     * it returns A and C.
     */
    public final ArrayList<StudentBaseModel> filterSelected(ArrayList<Selectable> items) {
        ArrayList<StudentBaseModel> selectedStudents = new ArrayList<>();
        for (Selectable item : items) {
            if (item.isSelected())
                selectedStudents.add((StudentBaseModel) item);
        }
        return selectedStudents;
    }

    public interface StudentSelectListener {
        void onStudentsSelected(ArrayList<StudentBaseModel> students);
    }
}
