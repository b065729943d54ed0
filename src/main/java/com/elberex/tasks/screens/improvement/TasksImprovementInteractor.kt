/*
 * Loads one page of answers sent back for improvement and turns each answer into a ComponentData
 * row for the improvement list. Each DTO first becomes an AnswerModel, where the 1/0 integer flags
 * become booleans and missing point counts default to 0. That model then becomes components, with
 * the answer id as id and the task id as parent id. The page's MetaTasks is returned beside the
 * rows so the caller can tell when the last page is reached.
 */
package com.elberex.tasks.screens.improvement

import com.elberex.core.app.BaseApp
import com.elberex.core.data.ComponentData
import com.elberex.core.data.IdComponent
import com.elberex.core.data.ParentIdComponent
import com.elberex.core.data.PointsFromMaxPointsComponent
import com.elberex.core.data.TimestampComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.TypeStringComponent
import com.elberex.screens.types.base.interactor.Interactor
import com.elberex.tasks.data.api.response.ImprovementAnswerDto
import com.elberex.tasks.data.api.response.MetaTasks
import com.elberex.tasks.data.models.AnswerModel
import com.elberex.tasks.data.models.TaskModel
import com.elberex.tasks.screens.tasks.successOrThrow
import com.elberex.tasks.services.TasksApiService
import javax.inject.Inject

class TasksImprovementInteractor @Inject constructor() : Interactor() {

    private val apiService = BaseApp.getApplication().assembly.getInstance(TasksApiService::class.java)

    /** One row per answer: id = answer id, parent id = task id. */
    suspend fun getAnswers(page: Int): Pair<List<ComponentData>, MetaTasks> {
        // successOrThrow throws a CodeException when the response has no success body, so a failed
        // request reaches the caller's error path.
        val answers = apiService.getImprovementAnswers(page).successOrThrow()
        return answers.items.map { mapAnswer(toModel(it)) } to answers.meta
    }

    /**
     * Only the value 1 counts as true. A rating task with answerPoints null and maxPoints 10 gives
     * Points(0, 10), and a non-rating task gets null points.
     */
    private fun toModel(dto: ImprovementAnswerDto) = AnswerModel(
        id = dto.id,
        status = dto.status,
        createdAt = dto.createdAt,
        hasComment = dto.hasComment == 1,
        hasStatusChanged = dto.hasStatusChanged == 1,
        task = TaskModel(dto.task.id, dto.task.name.orEmpty()),
        points = if (dto.task.isRating == 1) AnswerModel.Points(dto.answerPoints ?: 0, dto.task.maxPoints ?: 0) else null,
    )

    private fun mapAnswer(answer: AnswerModel) = ComponentData {
        +IdComponent(answer.id)
        +ParentIdComponent(answer.task.id)
        +TitleComponent(answer.task.name)
        +TypeStringComponent(answer.status)
        +TimestampComponent(answer.createdAt)
        +answer.points?.let { PointsFromMaxPointsComponent(it.points, it.maxPoints) }
    }
}
