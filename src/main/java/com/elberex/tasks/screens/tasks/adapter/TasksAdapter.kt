/*
 * Feeds the task list as a flat sequence of category header rows and task rows. setItems flattens
 * category records into that sequence, and getItemViewType tells rows apart by the
 * IsGroupComponent marker. onCreateViewHolder builds the matching MaterialGroupComponentHolder or
 * TaskHolder. Binding the last row notifies downScrollListener, which acts as the load-more
 * trigger.
 */
package com.elberex.tasks.screens.tasks.adapter

import android.view.ViewGroup
import com.elberex.core.R
import com.elberex.core.data.ComponentData
import com.elberex.core.data.IsGroupComponent
import com.elberex.core.data.ListComponent
import com.elberex.core.data.components.ComponentAdapter
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.services.OnDownScrollListener
import com.elberex.core.view.adapters.materials.MaterialGroupComponentHolder
import com.elberex.screens.android.screen.list.ScreenViewHolder
import com.elberex.screens.types.base.presenter.Presenter

class TasksAdapter(
    private val clickListener: OnComponentClickListener,
    private val downScrollListener: OnDownScrollListener
) : ComponentAdapter() {

    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_CATEGORY = 1
    }

    init {
        // RecyclerView rejects changes to this flag once observers are registered, so it is set in
        // init before the adapter can be attached.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        type: Int,
        presenter: Presenter<*, *, *, *>
    ): ScreenViewHolder<ComponentData, Presenter<*, *, *, *>> {
        // Any view type other than TYPE_CATEGORY falls through to a TaskHolder.
        val holder = if (type == TYPE_CATEGORY) {
            inflateView(parent, R.layout.item_group_title).let {
                MaterialGroupComponentHolder(it, clickListener)
            }
        } else {
            inflateView(parent, com.elberex.tasks.R.layout.item_task_holder).let {
                TaskHolder(
                    it,
                    clickListener
                )
            }
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        // IsGroupComponent is a single marker object, so this is a presence check; headers built
        // by CategoriesRepository.mapCategoryToComponentData carry it.
        return if (items[position].contains(IsGroupComponent)) TYPE_CATEGORY else TYPE_ITEM
    }

    // Flattens each category into its header followed by its own items
    override fun setItems(items: List<ComponentData>) {
        val allItems = arrayListOf<ComponentData>()
        items.forEach { category ->
            val list = category.data[ListComponent::class.java] as? ListComponent
            // A category without a ListComponent is dropped along with its header, while an empty
            // list still yields the header. For example, A with tasks a1 and a2 plus B lacking a
            // list becomes [A, a1, a2].
            val categoryItems = if (list != null) {
                val res = mutableListOf(category)
                res.addAll(list.items)
                res
            } else {
                emptyList()
            }
            allItems.addAll(categoryItems)
        }
        super.setItems(allItems)
    }

    override fun onBindViewHolder(holder: ScreenViewHolder<ComponentData, Presenter<*, *, *, *>>, position: Int) {
        super.onBindViewHolder(holder, position)
        // This fires on every bind of the last position, rebinds included, so the listener can be
        // notified more than once for the same end.
        if (position == itemCount - 1) {
            downScrollListener.onScrollIsDown()
        }
    }
}
