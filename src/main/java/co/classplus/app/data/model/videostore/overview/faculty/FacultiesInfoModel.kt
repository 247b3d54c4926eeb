package co.classplus.app.data.model.videostore.overview.faculty

/** A course's faculties as the server answers them; id -11 asks the owner to add one. */
class FacultiesInfoModel(val id: Int = -1, val name: String? = null)
