package co.classplus.app.data.model.studentprofile.course

/** A course of the user's, as a filter lists it. */
class CourseModel(val id: Int = -1, val name: String? = null)
