/*
 * Read-only screen with a task's image and Markdown description. The presenter hands the arguments
 * to the view once it is created. The toolbar's back button goes through the presenter to the
 * router. It uses the plain Interactor because it loads nothing.
 */
package com.elberex.tasks.screens.about

import android.view.View
import android.widget.TextView
import com.elberex.commonresources.data.api.Image
import com.elberex.commonresources.views.ElberexImageComponentView
import com.elberex.core.toMarkDown
import com.elberex.core.view.ElberexToolbar
import com.elberex.screens.Screen
import com.elberex.screens.android.AndroidView
import com.elberex.screens.android.screenoptions.OptionValue
import com.elberex.screens.android.screenoptions.ScreenOptions
import com.elberex.screens.types.base.interactor.Interactor
import com.elberex.screens.types.base.presenter.Presenter
import com.elberex.tasks.R
import com.elberex.tasks.TasksRouter

class TaskAboutArguments(val image: Image?, val description: String)

/** The task's description in full, under its image. */
@ScreenOptions(hasActionBar = OptionValue.DISABLED)
class TaskAboutScreen : Screen<TasksRouter, TaskAboutPresenter, TaskAboutView, Interactor, TaskAboutArguments>(
    TaskAboutPresenter(), TaskAboutView(), Interactor()
)

class TaskAboutPresenter : Presenter<TasksRouter, TaskAboutView, Interactor, TaskAboutArguments>() {
    override fun viewCreated() {
        // Screen.create sets arguments before viewCreated, so they can be read here.
        view.show(arguments.image, arguments.description)
    }
}

class TaskAboutView : AndroidView<TaskAboutPresenter>() {

    override fun getLayoutId() = R.layout.screen_task_about

    override fun bindView(view: View) {
        view.findViewById<ElberexToolbar>(R.id.toolbar).setNavigationOnClickListener { presenter.back() }
    }

    fun show(image: Image?, description: String) {
        val imageView = root.findViewById<ElberexImageComponentView>(R.id.image)
        // A null image, or one without any size, hides the image view instead of being set.
        if (image?.hasAnySize() == true) imageView.setImage(image) else imageView.visibility = View.GONE
        root.findViewById<TextView>(R.id.description).toMarkDown(description)
    }
}
