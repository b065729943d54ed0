package com.elberex.tasks.screens.improvement

import com.elberex.core.app.BaseApp
import com.elberex.screens.Screen
import com.elberex.tasks.TasksRouter

/**
 * Carries nothing; the screen takes no parameters.
 */
class TasksImprovementArguments

/** The answers sent back for improvement; a row opens its task with that answer as the attempt. */
class TasksImprovementScreen : Screen<
        TasksRouter,
        TasksImprovementPresenter,
        TasksImprovementView,
        TasksImprovementInteractor,
        TasksImprovementArguments>(
    presenter = BaseApp.getApplication().assembly.getInstance(TasksImprovementPresenter::class.java),
    view = BaseApp.getApplication().assembly.getInstance(TasksImprovementView::class.java),
    interactor = BaseApp.getApplication().assembly.getInstance(TasksImprovementInteractor::class.java)
)
