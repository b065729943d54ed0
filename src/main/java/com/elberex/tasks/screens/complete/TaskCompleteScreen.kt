/*
 * Final screen after the answers are sent. The presenter shows the task's review or success text
 * from the arguments. Both the button and a back press go through the presenter's back(), which
 * returns to the tasks root instead of popping.
 */
package com.elberex.tasks.screens.complete

import android.view.View
import android.widget.TextView
import com.elberex.core.toBoolean
import com.elberex.screens.Screen
import com.elberex.screens.android.AndroidView
import com.elberex.screens.android.screenoptions.OptionValue
import com.elberex.screens.android.screenoptions.ScreenOptions
import com.elberex.screens.types.base.interactor.Interactor
import com.elberex.screens.types.base.presenter.Presenter
import com.elberex.tasks.R
import com.elberex.tasks.TasksRouter
import com.elberex.tasks.data.api.response.TaskDto

class TaskCompleteArguments(val id: Int, val task: TaskDto)

/** Shown once the answers are sent; back (or its button) returns to the tasks list, not to the sent form. */
@ScreenOptions(hasActionBar = OptionValue.DISABLED)
class TaskCompleteScreen : Screen<TasksRouter, TaskCompletePresenter, TaskCompleteView, Interactor, TaskCompleteArguments>(
    TaskCompletePresenter(), TaskCompleteView(), Interactor()
) {
    /**
     * Returning false stops the host from popping, since the presenter has already gone to the
     * root.
     */
    override fun canGoBack(): Boolean {
        presenter.back()
        return false
    }
}

class TaskCompletePresenter : Presenter<TasksRouter, TaskCompleteView, Interactor, TaskCompleteArguments>() {

    override fun viewCreated() {
        val task = arguments.task
        // isCheckRequired picks the text: a task that needs a check shows the review text, others
        // the success text. Either may be null, which leaves the view empty.
        view.setText(if (task.isCheckRequired.toBoolean()) task.submitForReviewText else task.successfulCompletionText)
    }

    override fun back() = router.backToMainScreen()
}

class TaskCompleteView : AndroidView<TaskCompletePresenter>() {

    override fun getLayoutId() = R.layout.screen_task_complete

    override fun bindView(view: View) {
        view.findViewById<View>(R.id.back_to_tasks_btn).setOnClickListener { presenter.back() }
    }

    fun setText(text: String?) {
        root.findViewById<TextView>(R.id.complete_text).text = text
    }
}
