package mvp

import co.classplus.app.ui.base.BaseView

/** A fee screen's view, as its presenter's type names it. */
interface MvpView : BaseView
