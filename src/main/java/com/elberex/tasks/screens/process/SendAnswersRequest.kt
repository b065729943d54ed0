package com.elberex.tasks.screens.process

import com.elberex.core.data.api.BaseElberexBean
import com.elberex.tasks.data.api.response.Answer
import com.elberex.tasks.data.api.response.TaskResponseDto
import com.elberex.tasks.data.api.response.TimeAndLocationRequestPart

/**
 * Sends the answers of the screen's task and attempt; without a time and location part they go
 * with no start time and no locations.
 */
internal suspend fun sendAnswersRequest(
    presenter: TaskProcessPresenter,
    fields: Map<Int, Answer>,
    part: TimeAndLocationRequestPart?
): BaseElberexBean<TaskResponseDto, List<Int>> = presenter.interactor.sendAnswers(
    presenter.arguments.id,
    presenter.arguments.attemptId,
    fields,
    part ?: TimeAndLocationRequestPart(null, null, null)
)
