/*
 * Category filter for the tasks list; its screen parts come from the app's assembly. The presenter
 * fills the view with the controller's categories and the current choice. Apply writes the checked
 * options back to the controller before going back. The controller is the object passed as this
 * screen's arguments, so the caller shares it.
 */
package com.elberex.tasks.screens.filter

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import com.elberex.core.app.BaseApp
import com.elberex.core.data.ComponentData
import com.elberex.core.data.IdComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.providers.filter.FilterController
import com.elberex.core.providers.filter.FilterOption
import com.elberex.screens.Screen
import com.elberex.screens.android.AndroidView
import com.elberex.screens.types.base.presenter.Presenter
import com.elberex.tasks.R
import com.elberex.tasks.TasksRouter
import com.elberex.tasks.screens.tasks.TasksInteractor
import javax.inject.Inject

/** Chooses the categories the tasks list shows; its arguments are the list's filter controller. */
class TasksFilterScreen : Screen<
        TasksRouter,
        TasksFilterPresenter,
        TasksFilterView,
        TasksInteractor,
        FilterController<ComponentData>>(
    presenter = BaseApp.getApplication().assembly.getInstance(TasksFilterPresenter::class.java),
    view = BaseApp.getApplication().assembly.getInstance(TasksFilterView::class.java),
    interactor = BaseApp.getApplication().assembly.getInstance(TasksInteractor::class.java)
)

class TasksFilterPresenter @Inject constructor() :
    Presenter<TasksRouter, TasksFilterView, TasksInteractor, FilterController<ComponentData>>() {

    override fun viewCreated() {
        super.viewCreated()
        // The list's interactor requests only the tasks of the categories chosen here.
        interactor.filterController = arguments
        // The current choice as ids, e.g. chosen options 2 and 5 give {2, 5}; these ids pre-check
        // the boxes.
        val chosen = arguments.arguments.map { it.id }.toSet()
        // Categories without an IdComponent are left out, since a FilterOption needs an id.
        view.setCategories(arguments.items.mapNotNull { category ->
            category.get<IdComponent>()?.let { FilterOption(it.id, category.get<TitleComponent>()?.title) }
        }, chosen)
    }

    fun onApply(chosen: List<FilterOption>) {
        // The controller is changed in place before going back, so whoever holds it sees the new
        // choice.
        arguments.arguments = chosen
        router.back()
    }
}

class TasksFilterView @Inject constructor() : AndroidView<TasksFilterPresenter>() {

    private lateinit var options: LinearLayout
    /**
     * Insertion order is kept, so Apply returns the checked options in the order shown.
     */
    private val checkBoxes = LinkedHashMap<FilterOption, CheckBox>()

    override fun getLayoutId(): Int = R.layout.screen_tasks_filter

    override fun bindView(view: View) {
        options = view.findViewById(R.id.filter_options)
        view.findViewById<View>(R.id.filter_apply).setOnClickListener {
            presenter.onApply(checkBoxes.filterValues { it.isChecked }.keys.toList())
        }
        setTitle(context.getString(R.string.tasks_filter_title))
    }

    fun setCategories(categories: List<FilterOption>, chosen: Set<Int>) {
        // Clearing the views and the map first lets setCategories run again without doubling rows.
        options.removeAllViews()
        checkBoxes.clear()
        categories.forEach { option ->
            checkBoxes[option] = CheckBox(context).apply {
                text = option.title
                isChecked = option.id in chosen
                options.addView(this)
            }
        }
    }
}
