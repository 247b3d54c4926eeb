package co.classplus.app.data.model.videostore.overview.live

import co.classplus.app.data.model.batch.overview.BatchDetailsModel

/** One upcoming live class of a course: its card, its schedule and what the signed-in user may do with it. */
class UpcomingLiveModel(
    val id: Int? = null,
    val title: String? = null,
    val courseText: String? = null,
    val shareLink: String? = null,
    val scheduleTime: Long? = null,
    val maxEditTime: Long? = null,
    val isTrial: Int? = null,
    val isAssignee: Int? = null,
    val liveCard: BatchDetailsModel.LiveCard? = null,
    val bgImageModel: BgImageModel? = null,
    val upcomingDotMenu: DotMenu? = null,
    val metadata: Metadata? = null,
    val emblem: Emblem? = null,
    val emblem1: Emblem? = null,
    val emblem2: Emblem? = null,
    val emblem3: Emblem? = null,
    val emblem4: Emblem? = null
) {
    class BgImageModel(val imgUrl: String? = null, val bgColor: String? = null)
    /**
     * Each permission is an Int, null when the server leaves it out.
     */
    class DotMenu(val canEdit: Int? = null, val canDuplicate: Int? = null, val canDelete: Int? = null, val canShare: Int? = null)
    class Metadata(val canEdit: Int? = null)
    /**
     * Not the same type as GetOverviewModel.Emblem or videostore.course.Label; the fields differ.
     */
    class Emblem(val text: String? = null, val color: String? = null, val bgColor: String? = null, val iconUrl: String? = null)
}

/** A page of a course's upcoming live classes. */
class UpcomingLiveListModel(val data: Data? = null) : co.classplus.app.data.model.base.BaseResponseModel() {
    /**
     * Null when the server sends no upcomingLiveClasses key.
     */
    class Data(val upcomingLiveClasses: ArrayList<UpcomingLiveModel>? = null)
}
