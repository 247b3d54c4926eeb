package di;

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
}
