package co.classplus.app.data.model.tests.student

/** A student's own statistics of a test (the stats screen's view type names it; it has none to show). */
class StudentTestStatsv2
