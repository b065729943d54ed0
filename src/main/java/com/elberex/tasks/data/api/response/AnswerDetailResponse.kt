package com.elberex.tasks.data.api.response

import com.elberex.common_api.data.model.FileModel

/**
 * Only the answer object of the response is read.
 */
class AnswerDetailResponse(val answer: AnswerDetailDto) {

    /** `reviewDate` in ms, 0 when not reviewed. */
    class AnswerDetailDto(
        val id: Int,
        val fields: List<AnswerDetailsFieldDto>?,
        val task: TaskDto,
        val status: String?,
        val answerPoints: Int?,
        val reviewer: ReviewerDto?,
        val reviewDate: Long,
        val comment: String?
    )

    /**
     * isDeleted is an Int flag and may be absent.
     */
    class ReviewerDto(val isDeleted: Int?, val name: String?, val type: String?)
}

/** A stored field answer: choices keep a JSON array of option ids in `value`, the "other" text in `text`. */
class AnswerDetailsFieldDto(
    val id: Int,
    val type: String?,
    val value: String?,
    val valueTo: String?,
    val valueMode: String?,
    val text: String?,
    val files: List<FileModel>
)
