package oi

import app.updatedialog.UpdateCallback

/** What the home screen's drawer answers: the update and unknown-sources sheets' callbacks. */
interface DrawerEventListener : UpdateCallback
