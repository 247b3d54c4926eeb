package co.classplus.app.ui.common.leaderboard

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A test's leaderboard, in its plainest form: the test and the board (TYPE_BOTH or TYPE_BATCH_ONLY) it was opened for. */
class LeaderBoardActivity : PlainActivity(R.string.leaderboard)
