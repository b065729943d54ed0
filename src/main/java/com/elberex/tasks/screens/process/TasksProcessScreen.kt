/*
 * Declares the task-process screen with its action bar disabled, taking its presenter, view and
 * interactor from the application's assembly. Back navigation without an attempt id goes through
 * the presenter first.
 */
package com.elberex.tasks.screens.process

import com.elberex.core.app.BaseApp
import com.elberex.core.screens.screen_interfaces.ContentScreen
import com.elberex.screens.Screen
import com.elberex.screens.android.screenoptions.OptionValue
import com.elberex.screens.android.screenoptions.ScreenOptions
import com.elberex.tasks.TasksRouter

@ScreenOptions(hasActionBar = OptionValue.DISABLED)
class TasksProcessScreen : Screen<
        TasksRouter,
        TaskProcessPresenter,
        TaskProcessView,
        TaskProcessInteractor,
        TasksProcessArguments>(
    presenter = BaseApp.application.assembly.getInstance(TaskProcessPresenter::class.java),
    view = BaseApp.application.assembly.getInstance(TaskProcessView::class.java),
    interactor = BaseApp.application.assembly.getInstance(TaskProcessInteractor::class.java)
), ContentScreen {

    /**
     * Starts true and becomes false once the presenter lets the user leave, so later canGoBack
     * calls fall through to the default behaviour.
     */
    var isBackHandledByPresenter = true

    // Without an attempt the first back press is handed to the presenter, which returns to the main screen
    override fun canGoBack(): Boolean =
        if (arguments.attemptId != null || isBackHandledByPresenter.not()) super.canGoBack() else {
            presenter.onBackPressed {
                isBackHandledByPresenter = false
                presenter.router.backToMainScreen()
            }
            // Returning false keeps the screen in place. Leaving happens only if the presenter
            // runs the lambda it was given.
            false
        }
}
