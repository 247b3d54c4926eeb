/*
 * Dashboard fragment that shows counts for batches, students, attendance, classes, tests, SMS and
 * coins from a CalsaLorModel. Its injected presenter is attached in onCreateView and detached in
 * onDestroy. setupViews sets layout visibility by access level, wires swipe-to-refresh, and does a
 * first fetch only when the TO_PERFORM_API_WORK argument is true and nothing is loaded yet.
 * Tapping the recharge layouts opens SmsRechargeActivity with request code 9098, and an OK result
 * from it triggers a fresh fetch.
 */
package calsalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.enums.CountFormatter;
import app.enums.ImageLoader;
import app.enums.Logger;

import co.classplus.app.data.model.calsalor.CalsaLorModel;
import co.classplus.app.ui.common.userprofile.UserProfileActivity;
import co.classplus.app.ui.tutor.smsrecharge.SmsRechargeActivity;
import co.jarvis.seth.R;

import co.classplus.app.ui.base.BaseAppActivity;
import base.BaseFragment;

import javax.inject.Inject;

import co.jarvis.seth.databinding.FragmentDashboardBinding;

/**
 * Hosts the dashboard screen and implements the CalsaLorView callbacks that its presenter drives.
 */
public class CalsaLorFragment extends BaseFragment implements CalsaLorView {

    /**
     * Assigned in onCreateView. Every view access here assumes that has already happened.
     */
    public FragmentDashboardBinding binding;

    /**
     * Null until initPresenter runs the fragment component's injection, which is why onDestroy
     * checks it.
     */
    @Inject public CalsaLorPresenter<CalsaLorView> presenter;

    
    /**
     * Its arguments are empty, so onAttach reads the API-work flag as false.
     */
    public static CalsaLorFragment newInstance() {
        Bundle args = new Bundle();

        CalsaLorFragment fragment = new CalsaLorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The flag is stored under the key that onAttach reads back into toPerformApiWork.
     */
    public static CalsaLorFragment newInstance(boolean bToPerformApi) {
        Bundle args = new Bundle();

        CalsaLorFragment fragment = new CalsaLorFragment();
        args.putBoolean("TO_PERFORM_API_WORK", bToPerformApi);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any exception, such as a host activity that is not a BaseAppActivity, is logged and
     * swallowed, so no tab listener is set.
     */
    public void registerCallback(){
        try {
            ((BaseAppActivity) getActivity()).setTabSelectedListener((tab_name, latestTabId) -> checkHomeTab(tab_name, latestTabId));
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private void checkHomeTab(String tabName, String latestSelectedTabId) {
        if (tabName.equals(getString(R.string.view_pager_home_dashboard))) {

        }
    }


    
    /**
     * The profile layout and the profile image both lead to the same profile screen.
     */
    public final void setClickListeners() {

        binding.profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });

        binding.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });
    }

    /**
     * Proceeds only while the swipe layout reports it is refreshing, so a call outside a pull does
     * nothing.
     */
    private void refreshDashboard() {
        if (isNotRefreshing())
            return;

        presenter.fetchDashboard();
        // The header is redrawn from the presenter's stored name and image on every pull, not only
        // when the dashboard data changes.
        updateHeader();
    }

    public void openProfile() {
        startActivity(new Intent(getActivity(), UserProfileActivity.class));
    }

    /**
     * toPerformApiWork is assigned only when arguments exist. A missing key reads as false.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            toPerformApiWork = getArguments().getBoolean("TO_PERFORM_API_WORK", false);
        }
    }

    /**
     * Injection must come before attachView, because presenter is null until inject fills it.
     */
    public final void initPresenter(View view) {
        getFragmentComponent().inject(this);
        presenter.attachView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, so the fragment returns the root for the
        // framework to attach.
        binding = FragmentDashboardBinding.inflate(inflater, container, false);
        initPresenter(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void retryLoad() {
        // The fragment is marked loaded right after the request starts, not when data arrives, so
        // setupViews will not start a second first load.
        presenter.fetchDashboard();
        setLoaded(true);
    }

    @Override
    public void showRefreshing() {
        binding.swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideRefreshing() {
        binding.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showDashboard(CalsaLorModel model) {
        binding.batchesCountText.setText(CountFormatter.format(model.getCalsaLor().getBatches()));
        binding.studentsCountText.setText(CountFormatter.format(model.getCalsaLor().getStudents()));
        binding.signedUpStudentsText.setText(CountFormatter.format(model.getCalsaLor().getSignedUpStudents()));

        // The division is done in double. For example, 30 signed up of 120 students gives 25.0,
        // shown as 25, and 50 of 150 gives 33.33, truncated to 33. With 0 students, 0/0 is NaN and
        // casts to 0, while a positive count over 0 is Infinity and casts to Integer.MAX_VALUE.
        double percent = (double) model.getCalsaLor().getSignedUpStudents() / model.getCalsaLor().getStudents() * 100;
        binding.studentsOnAppText.setText(getString(R.string.label_students_on_app, (int) percent));
        binding.attendancesCountText.setText(CountFormatter.format(model.getCalsaLor().getAttendances()));
        binding.classesCountText.setText(CountFormatter.format(model.getCalsaLor().getClasses()));
        binding.testsCountText.setText(CountFormatter.format(model.getCalsaLor().getTests()));
        binding.smsCountText.setText(CountFormatter.format(model.getCalsaLor().getSms()));

        // Both coin totals arrive as strings. Long.parseLong throws NumberFormatException on null
        // or non-numeric text, which stops the rest of this method.
        binding.totalCoinsText.setText(CountFormatter.format(Long.parseLong(model.getCalsaLor().getTotalCoins())));
        binding.lastMonthCoinsText.setText(CountFormatter.format(Long.parseLong(model.getCalsaLor().getLastMonthCoins())));
        // The cast to long drops any fractional part of the projected coins.
        binding.projectedCoinsText.setText(CountFormatter.format((long) model.getCalsaLor().getProjectedCoins()));

        // Only a trend of exactly 1 shows the green up arrow. Any other value, including 0, shows
        // the red down arrow.
        if (model.getCalsaLor().getProjectedTrend() == 1) {
            ImageLoader.setDrawables(binding.projectedTrendView, null, Logger.getDrawable(R.drawable.ic_arrow_up_green, getActivity()));
        } else {
            ImageLoader.setDrawables(binding.projectedTrendView, null, Logger.getDrawable(R.drawable.ic_arrow_down_red, getActivity()));
        }

        // A live-class flag of 0 hides the layout. Any other value shows it along with the
        // remaining live credit.
        if (model.getCalsaLor().getIsLiveClassEnabled() == 0) {
            binding.liveClassLayout.setVisibility(View.GONE);
        } else {
            binding.liveClassLayout.setVisibility(View.VISIBLE);
            binding.liveCreditLeftText.setText(getString(R.string.label_xs_left, model.getCalsaLor().getLiveVideoCreditLeft()));
        }

        // Remaining SMS is total minus used. For example, 500 total and 120 sent gives 380 left.
        binding.smsLeftText.setText(getString(R.string.label_xd_left, model.getCalsaLor().getTotalSMS() - model.getCalsaLor().getSms()));

        // Recharge taps are wired only when recharge is enabled and the user has full access.
        // Listeners from an earlier call are not cleared here.
        if (presenter.isRechargeEnabled() && presenter.hasFullAccess()) {
            binding.smsRechargeLayout.setOnClickListener(this::openSmsRecharge);
            binding.liveClassLayout.setOnClickListener(this::openLiveSmsRecharge);
        }
    }

    /**
     * Request code 9098 is the one onActivityResult checks. The live extra false selects the plain
     * SMS recharge.
     */
    private void openSmsRecharge(View view) {
        Intent intent = new Intent(getContext(), SmsRechargeActivity.class);
        intent.putExtra("live", false);
        startActivityForResult(intent, 9098);
    }

    /**
     * Same activity and request code as openSmsRecharge, with the live extra set to true.
     */
    private void openLiveSmsRecharge(View view) {
        Intent intent = new Intent(getContext(), SmsRechargeActivity.class);
        intent.putExtra("live", true);
        startActivityForResult(intent, 9098);
    }

    @Override
    public void setupViews(View view) {
        updateHeader();
        // Full access turns on all five sections, including restrictedLayout.
        if (presenter.hasFullAccess()) {
            binding.restrictedLayout.setVisibility(View.VISIBLE);
            binding.fullAccessLayout.setVisibility(View.VISIBLE);
            binding.smsRechargeLayout.setVisibility(View.VISIBLE);
            binding.liveClassLayout.setVisibility(View.VISIBLE);
            binding.profileLayout.setVisibility(View.VISIBLE);
        }
        // This check runs after the full-access block, so a restricted user loses restrictedLayout
        // even when full access just made it visible.
        if (presenter.isRestricted())
            binding.restrictedLayout.setVisibility(View.GONE);
        binding.swipeRefreshLayout.setOnRefreshListener(this::refreshDashboard);
        // The first fetch needs both the argument flag and a not-yet-loaded state.
        if (toPerformApiWork) {
            if (!isLoaded()) {
                retryLoad();
            }
        }

        setClickListeners();
    }

    @Override
    public boolean isNotRefreshing() {
        // A null swipe layout counts as refreshing, so refreshDashboard then proceeds.
        return (binding.swipeRefreshLayout != null && !binding.swipeRefreshLayout.isRefreshing());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9098) {
            // A cancelled or failed recharge leaves the shown counts unchanged.
            if (resultCode == Activity.RESULT_OK) {
                presenter.fetchDashboard();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Detaching before super.onDestroy stops presenter callbacks from reaching this fragment
        // after teardown.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    public final void updateHeader() {
        // The user name is passed alongside the image URL to ImageLoader.loadImage, and the same
        // name is set on the header text.
        ImageLoader.loadImage(binding.profileImage, presenter.getProfileImageUrl(), presenter.getUserName());
        binding.nameText.setText(presenter.getUserName());
    }

}
