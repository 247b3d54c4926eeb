package co.classplus.app.ui.common.pdfview

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Shows a document (plainest form: its url). */
class PdfViewerActivity : PlainActivity(R.string.content_document)
