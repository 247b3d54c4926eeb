/*
 * Shapes for store course listings: CourseList adds a text price to the base course fields, and a
 * footer pairs an icon with text.
 */
package co.classplus.app.data.model.videostore.course

// Courses as the store lists them.

open class CourseBaseModel(val id: Int = -1, val name: String? = null, val thumbnail: String? = null)

class CourseListModel {
    class CourseList(id: Int = -1, name: String? = null, val price: String? = null) : CourseBaseModel(id, name)
}

class CourseFooterModel(val icon: String? = null, val text: String? = null)
