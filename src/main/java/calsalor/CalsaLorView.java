package calsalor;

import co.classplus.app.data.model.calsalor.CalsaLorModel;
import co.classplus.app.ui.base.BaseView;

/** The tutor's dashboard page, as its presenter drives it. */
public interface CalsaLorView extends BaseView {

    /**
     * Shown while the dashboard counts reload; hideRefreshing ends it.
     */
    void showRefreshing();

    void hideRefreshing();

    void showDashboard(CalsaLorModel model);
}
