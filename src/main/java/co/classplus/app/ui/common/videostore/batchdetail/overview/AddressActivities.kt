package co.classplus.app.ui.common.videostore.batchdetail.overview

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Adds a delivery address (plainest form: what it was opened with). */
class AddAddressActivity : PlainActivity(R.string.add_address)

/** Edits or deletes the saved delivery addresses (plainest form). */
class EditDeleteAddressActivity : PlainActivity(R.string.select_address)
