/*
 * Answer to a task, with status, comment and status-change flags, and an optional score out of a
 * maximum.
 */
package com.elberex.tasks.data.models

class AnswerModel(
    val id: Int,
    val status: String,
    val createdAt: Long,
    val hasComment: Boolean,
    val hasStatusChanged: Boolean,
    val task: TaskModel,
    val points: Points?,
) {
    class Points(
        val points: Int,
        val maxPoints: Int,
    )
}
