package co.classplus.app.data.model.days

/** A day of the week that a batch has classes on (0 = Sunday). */
class Day(val day: Int)
