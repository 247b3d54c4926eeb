package co.classplus.app.data.model.batchV2

import co.classplus.app.data.model.base.BaseResponseModel

/**
 * The answer to an archive request: `data`, the batch's archive state as the server now holds it. A
 * request that is not forced changes nothing and tells how many students the change would reach.
 */
class ArchiveBatchesResponse(val data: ArchiveStatus? = null) : BaseResponseModel() {

    /**
     * studentsCount reads 0 when the server leaves it out, while isArchive stays null.
     */
    class ArchiveStatus(val batchCode: String? = null, val isArchive: Int? = null, val studentsCount: Int = 0)
}
