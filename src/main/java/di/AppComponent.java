/*
 * Lists the screens Dagger injects and builds the graph from PresenterModule plus one ApiService
 * supplied at creation. Screens get a component from create, which goes through the generated
 * factory, and then call the inject overload for their own type.
 */
package di;

import app.course.overview.CourseOverviewFragment;
import calsalor.CalsaLorFragment;
import dagger.BindsInstance;
import dagger.Component;
import data.ApiService;
import performance.ui.PerformanceFragment;
import ui.profile.assignment.AssignmentFilterFragment;

/** The app's Dagger component: it builds the presenters and injects them into the screens. */
@Component(modules = PresenterModule.class)
public interface AppComponent {

    void inject(CalsaLorFragment fragment);

    // Notification settings
    void inject(settings.SettingsActivity activity);
    // batch details
    void inject(app.batch.timing.BatchDetailsFragment fragment);
    // batch settings
    void inject(co.classplus.app.ui.tutor.batchdetails.settings.BatchSettingsActivity activity);
    // User profile tabs
    void inject(PerformanceFragment fragment);

    void inject(AssignmentFilterFragment fragment);
    void inject(CourseOverviewFragment fragment);
    // Tests
    void inject(app.ui.studentselect.StudentSelectFragment fragment);
    void inject(app.ui.teststats.TestStatsFragment fragment);
    // attendance
    void inject(co.classplus.app.ui.tutor.batchdetails.attendance.BatchAttendanceActivity activity);
    // Profile payments tab
    void inject(app.payments.profile.PaymentsFragment fragment);

    // content list
    void inject(co.classplus.app.ui.common.videostore.batchdetail.ContentActivity activity);

    static AppComponent create(ApiService apiService) {
        return DaggerAppComponent.factory().create(apiService);
    }

    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance ApiService apiService);
    }
}
