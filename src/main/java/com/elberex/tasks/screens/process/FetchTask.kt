package com.elberex.tasks.screens.process

import com.elberex.core.data.ComponentData

/**
 * Fetches the task (and the answer of its attempt, if any) named by the screen arguments.
 */
internal suspend fun fetchTask(presenter: TaskProcessPresenter): ComponentData =
    presenter.interactor.getTaskById(presenter.arguments.id, presenter.arguments.attemptId)
