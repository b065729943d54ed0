/*
 * Response bodies of the tasks API. The paged lists share MetaTasks for their paging, and single
 * values come wrapped in one-field objects.
 */
package com.elberex.tasks.data.api.response

class TimeResponse(val timestamp: Long)

class TaskResponseDto(val task: TaskDto)

class CategoryDto(val id: Int, val title: String?)

class MetaTasks(val pagination: Pagination) {
    /**
     * currentPage against pagesCount tells whether more pages remain, e.g. page 2 of 2 is the
     * last.
     */
    class Pagination(val totalCount: Int, val pagesCount: Int, val currentPage: Int)
}

class TasksPageDto(val items: List<TaskDto>, val meta: MetaTasks)

/** An answer sent back for refinement; `createdAt` in ms, flags Int. */
class ImprovementAnswerDto(
    val id: Int,
    val status: String,
    val createdAt: Long,
    val hasComment: Int?,
    val hasStatusChanged: Int?,
    val task: TaskDto,
    val answerPoints: Int?
)

class ImprovementAnswersPageDto(val items: List<ImprovementAnswerDto>, val meta: MetaTasks)

class ImprovementCountDto(val count: Int)
