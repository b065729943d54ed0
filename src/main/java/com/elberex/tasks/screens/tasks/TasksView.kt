/*
 * Renders the tasks root screen: a swipeable list that the presenter fills through setData, a
 * toolbar with a filter action and a clear-filter action, and a banner for answers sent back for
 * improvement. bindView must run before any other setter, because it assigns the lateinit menu
 * items and the banner that setImprovementCount, setFilterActive and setFilterNormal change. Input
 * goes the other way: each menu item and the banner report clicks to the presenter.
 */
package com.elberex.tasks.screens.tasks

import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.elberex.core.data.ComponentData
import com.elberex.screens.android.screen.list.AndroidListView
import com.elberex.tasks.R
import com.elberex.tasks.screens.tasks.adapter.TasksAdapter
import javax.inject.Inject

class TasksView @Inject constructor() : AndroidListView<TasksPresenter, TasksAdapter>() {

    private lateinit var filterItem: MenuItem
    private lateinit var clearFilterItem: MenuItem
    private lateinit var improvementWidget: TextView

    override fun createAdapter() = TasksAdapter(presenter, pagination)

    override fun getLayoutId(): Int = R.layout.screen_tasks

    override fun getEmptyViewLayoutId(): Int = R.layout.tasks_empty

    override fun isSwipeEnabled(): Boolean = true

    override fun bindView(view: View) {
        super.bindView(view)
        val toolbar = view.findViewById<Toolbar>(R.id.tasks_toolbar)
        toolbar.setTitle(R.string.tasks_title)
        // ALWAYS keeps the filter action on the bar, while the clear action (IF_ROOM) may move to
        // the overflow menu. Each listener returns true to mark the click as handled.
        filterItem = toolbar.menu.add(R.string.tasks_filter_action)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            .setOnMenuItemClickListener { presenter.onFilterClick(); true }
        clearFilterItem = toolbar.menu.add(R.string.tasks_clear_filter_action)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            .setOnMenuItemClickListener { presenter.onClearFilter(); true }
        // The screen starts unfiltered, with the plain icon and the clear action hidden, until the
        // presenter calls setFilterActive.
        setFilterNormal()
        improvementWidget = view.findViewById(R.id.improvement_widget)
        improvementWidget.setOnClickListener { presenter.onImprovementWidgetClick() }
    }

    fun setData(data: List<ComponentData>) {
        adapter.setItems(data)
    }

    /** The banner leading to the answers sent back for improvement; hidden when there are none. */
    fun setImprovementCount(count: Int) {
        // count is passed twice: once to choose the plural form and once as its format argument.
        // So 3 selects the form for 3 and prints 3. The text is still set while the banner is
        // hidden.
        improvementWidget.visibility = if (count > 0) View.VISIBLE else View.GONE
        improvementWidget.text = context.resources.getQuantityString(R.plurals.tasks_improvement_widget_text, count, count)
    }

    fun setFilterActive() {
        // setFilterActive and setFilterNormal each change the icon and the clear action's
        // visibility together, so the two always match.
        filterItem.setIcon(R.drawable.ic_filter_active)
        clearFilterItem.isVisible = true
    }

    fun setFilterNormal() {
        filterItem.setIcon(R.drawable.ic_filter)
        clearFilterItem.isVisible = false
    }

    fun showNetworkError() {
        Toast.makeText(context, R.string.tasks_no_internet_connection_text, Toast.LENGTH_SHORT).show()
    }
}
