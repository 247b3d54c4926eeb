package di;

import androidx.lifecycle.ViewModelProvider;
import base.ViewModelFactory;
import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import io.reactivex.disposables.CompositeDisposable;

/** What the presenters are built from, beside the data manager; each presenter contract is bound here. */
@Module
public abstract class PresenterModule {

    @Provides
    static CompositeDisposable compositeDisposable() {
        return new CompositeDisposable();
    }

    // Notification settings
    @Binds
    abstract settings.presenter.SettingsContract<settings.presenter.SettingsView> settingsPresenter(
            settings.presenter.SettingsPresenter<settings.presenter.SettingsView> presenter);
    // batch details: the fragments' ViewModels
    @Binds
    abstract ViewModelProvider.Factory viewModelFactory(ViewModelFactory factory);
    // batch settings
    @Binds
    abstract batch.presenter.BatchPresenterContract<batch.presenter.BatchView> batchPresenter(batch.presenter.BatchPresenter<batch.presenter.BatchView> presenter);
    // attendance
    @Binds
    abstract attendance.AttendanceContract<attendance.AttendanceView> attendancePresenter(
            attendance.AttendancePresenter<attendance.AttendanceView> presenter);
    // content list
    @Binds
    abstract app.presenter.ContentPresenter<app.presenter.ContentView> contentPresenter(
            app.presenter.ContentPresenterImpl<app.presenter.ContentView> presenter);
}
