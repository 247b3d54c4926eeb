package di;

import calsalor.CalsaLorFragment;
import dagger.BindsInstance;
import dagger.Component;
import data.ApiService;

/** The app's Dagger component: it builds the presenters and injects them into the screens. */
@Component(modules = PresenterModule.class)
public interface AppComponent {

    void inject(CalsaLorFragment fragment);

    // Notification settings
    void inject(settings.SettingsActivity activity);
    // batch details
    void inject(app.batch.timing.BatchDetailsFragment fragment);
    // attendance
    void inject(co.classplus.app.ui.tutor.batchdetails.attendance.BatchAttendanceActivity activity);

    static AppComponent create(ApiService apiService) {
        return DaggerAppComponent.factory().create(apiService);
    }

    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance ApiService apiService);
    }
}
