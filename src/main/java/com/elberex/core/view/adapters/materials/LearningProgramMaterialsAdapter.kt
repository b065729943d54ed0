/*
 * setItems flattens the list once, and from then on every position indexes the flat list. View
 * types and holders are chosen per flat item. The presenter is cast once at construction, and that
 * cast listener receives material clicks.
 */
package com.elberex.core.view.adapters.materials

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elberex.core.R
import com.elberex.core.data.ComponentData
import com.elberex.core.data.DescriptionComponent
import com.elberex.core.data.IsGroupComponent
import com.elberex.core.data.ListComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.components.ComponentAdapter
import com.elberex.core.data.components.ComponentHolder
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.screens.android.screen.list.ScreenViewHolder
import com.elberex.screens.types.base.presenter.Presenter

/**
 * Material groups and their materials: a group item (IsGroupComponent) is shown as a header
 * followed by the materials of its ListComponent; a material click goes to the presenter when it
 * is an [OnComponentClickListener].
 */
class LearningProgramMaterialsAdapter(presenter: Presenter<*, *, *, *>) : ComponentAdapter() {

    /**
     * This is null when the presenter does not implement the listener, and material rows then
     * ignore taps.
     */
    private val listener = presenter as? OnComponentClickListener

    init {
        // Hands the presenter to the base adapter; the holders here use only the cast listener.
        this.presenter = presenter
    }

    override fun setItems(items: List<ComponentData>) {
        // Example: [G1 holding m1 and m2, then m3] becomes [G1, m1, m2, m3]. Only one level is
        // expanded, and a ListComponent on a non-group item is ignored. A group with no
        // ListComponent becomes just its header.
        super.setItems(items.flatMap { item ->
            listOf(item) + (item.takeIf { it.contains(IsGroupComponent) }?.get<ListComponent>()?.items ?: emptyList())
        })
    }

    override fun getItemViewType(position: Int): Int =
        if (items[position].contains(IsGroupComponent)) TYPE_GROUP else TYPE_MATERIAL

    override fun onCreateViewHolder(
        parent: ViewGroup,
        type: Int,
        presenter: Presenter<*, *, *, *>
    ): ScreenViewHolder<ComponentData, Presenter<*, *, *, *>> =
        if (type == TYPE_GROUP) {
            MaterialGroupComponentHolder(inflateView(parent, R.layout.item_group_title), listener)
        } else {
            MaterialHolder(inflateView(parent, R.layout.item_material), listener)
        }

    private class MaterialHolder(view: View, listener: OnComponentClickListener?) : ComponentHolder(view) {
        private val title: TextView = view.findViewById(R.id.title)
        private val description: TextView = view.findViewById(R.id.description)

        init {
            view.setOnClickListener { listener?.onComponentClick(actualData) }
        }

        override fun refreshState(actualData: ComponentData) {
            title.text = actualData.get<TitleComponent>()?.title
            val text = actualData.get<DescriptionComponent>()?.description
            description.text = text
            // A missing or empty description hides the view. Visibility is set on every bind, so a
            // recycled row never keeps the state of its previous item.
            description.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    private companion object {
        const val TYPE_GROUP = 1
        const val TYPE_MATERIAL = 0
    }
}
