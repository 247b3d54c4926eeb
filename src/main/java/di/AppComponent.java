package di;

import app.course.overview.CourseOverviewFragment;
import calsalor.CalsaLorFragment;
import dagger.BindsInstance;
import dagger.Component;
import data.ApiService;

/** The app's Dagger component: it builds the presenters and injects them into the screens. */
@Component(modules = PresenterModule.class)
public interface AppComponent {

    void inject(CalsaLorFragment fragment);

    void inject(CourseOverviewFragment fragment);

    static AppComponent create(ApiService apiService) {
        return DaggerAppComponent.factory().create(apiService);
    }

    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance ApiService apiService);
    }
}
