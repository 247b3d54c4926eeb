package co.classplus.app.data.model.base

/** A named item the server refers to by id. */
class NameId(val id: Int = -1, val name: String? = null)
