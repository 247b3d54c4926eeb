package co.classplus.app.data.model.videostore.content

import java.io.Serializable

/** One content item of a course (a video, a document or a test) as the server answers it. */
class ContentBaseModel(
    val id: Int = -1,
    val name: String? = null,
    val type: Int? = null,
    val url: String? = null,
    val host: String? = null,
    var courseId: Int = -1,
    val courseName: String? = null,
    var status: Int = 0,
    val securedDownloads: Int? = null,
    val videoType: String? = null,
    val videoMaxCount: Int? = null,
    val videoMaxDuration: Long? = null,
    var sourceType: Int? = null,
    var lastSeek: Long = 0,
    val durationInMiliSecond: Long? = null,
    val testId: String? = null,
    val testUrl: String? = null,
    val solutionUrl: String? = null,
    val cmsAccessToken: String? = null,
    val isTestNative: Int = 0,
    val typeOfTest: Int = 0,
    val totalAttempts: Int = -1,
    val numberOfAttemptsRemaining: Int = 0,
    val scoredMarks: Float? = null,
    val emblem: Serializable? = null
) : Serializable
