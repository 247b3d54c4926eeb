package co.classplus.app.ui.common.chat.chatwindow

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A chat with one person (plainest form: whom and where from). */
class ChatWindowActivity : PlainActivity(R.string.chat)
