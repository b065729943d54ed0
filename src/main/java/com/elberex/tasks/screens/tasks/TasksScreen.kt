package com.elberex.tasks.screens.tasks

import com.elberex.core.app.BaseApp
import com.elberex.screens.Screen
import com.elberex.screens.android.screenoptions.OptionValue
import com.elberex.screens.android.screenoptions.ScreenOptions
import com.elberex.tasks.TasksRouter

/** The tasks list, grouped by category: the app's root screen. */
@ScreenOptions(hasActionBar = OptionValue.DISABLED)
class TasksScreen : Screen<TasksRouter, TasksPresenter, TasksView, TasksInteractor, TasksArguments>(
    presenter = BaseApp.getApplication().assembly.getInstance(TasksPresenter::class.java),
    view = BaseApp.getApplication().assembly.getInstance(TasksView::class.java),
    interactor = BaseApp.getApplication().assembly.getInstance(TasksInteractor::class.java)
)
