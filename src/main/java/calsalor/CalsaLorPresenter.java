/*
 * Drives the tutor dashboard view. fetchDashboard loads the counts with the auth token on the io
 * scheduler and delivers them on the ui scheduler. The remaining methods answer from the session
 * JSON held by the data manager. Every session read goes through user, which turns a missing
 * session, a missing key or a JSON null into null, so each check falls back to its default instead
 * of failing.
 */
package calsalor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.inject.Inject;

import app.enums.Constants;
import co.classplus.app.ui.base.BasePresenter;
import data.ApiService;
import io.reactivex.disposables.CompositeDisposable;
import schedulers.SchedulerProvider;

/**
 * The tutor's dashboard: fetches the counts the server computes for the signed-in tutor, and reads
 * the tutor's access from the signed-in user's data. Faculty have no full access; sub-admins and
 * faculty are restricted.
 */
public class CalsaLorPresenter<V extends CalsaLorView> extends BasePresenter<V> {

    @Inject
    public CalsaLorPresenter(ApiService dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    public void fetchDashboard() {
        getView().showRefreshing();
        getCompositeDisposable().add(getDataManager().getDashboard(getDataManager().getAuthToken())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(model -> {
                    // A result arriving after the view detached is dropped, and so is the hiding
                    // of the refresh indicator.
                    if (!isViewAttached()) return;
                    getView().hideRefreshing();
                    getView().showDashboard(model);
                }, throwable -> {
                    if (!isViewAttached()) return;
                    getView().hideRefreshing();
                    handleError(throwable);
                }));
    }

    public boolean isRechargeEnabled() {
        return isYes("isRechargeEnabled");
    }

    /**
     * A missing premiumType counts as full access; only the exact string faculty takes it away.
     */
    public boolean hasFullAccess() {
        return !"faculty".equals(user("premiumType"));
    }

    public boolean isRestricted() {
        return !hasFullAccess() || isYes("isSubAdmin");
    }

    public String getProfileImageUrl() {
        return user("imageUrl");
    }

    public String getUserName() {
        return user("name");
    }

    /**
     * A flag is on only when its session string equals the YES value of Constants.YesNoInvalid
     * written as text; null or any other value is off.
     */
    private boolean isYes(String key) {
        String value = user(key);
        return value != null && value.equals(String.valueOf(Constants.YesNoInvalid.YES.getValue()));
    }

    private String user(String key) {
        JsonObject session = getDataManager().getSession();
        JsonElement value = session == null ? null : session.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
