package co.classplus.app.data.model.videostore.categories

import co.classplus.app.data.model.base.NameId

/** The store's course categories with their sub-categories. */
class CategoryResponseModel {
    /**
     * id stays -1 and subCat null when the server leaves them out.
     */
    class CategoryResponse(val id: Int = -1, val name: String? = null, val subCat: List<NameId>? = null)
}
