/*
 * Adapter for the task form. It maps each item's TypeStringComponent to a view type by the type's
 * index in TYPES, then builds the matching holder for that type. setItems stamps every item with
 * its position before handing the list to the base adapter.
 */
package com.elberex.tasks.screens.process.adapter

import android.view.ViewGroup
import com.elberex.core.data.AdapterPositionComponent
import com.elberex.core.data.ComponentData
import com.elberex.core.data.TypeStringComponent
import com.elberex.core.data.components.ComponentAdapter
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.screens.android.screen.list.ScreenViewHolder
import com.elberex.screens.types.base.presenter.Presenter
import com.elberex.tasks.R

/** The task form: one row per item, the holder chosen by the item's TypeStringComponent. */
class FieldsComponentAdapter(
    private val listener: OnComponentClickListener,
    private val isTablet: Boolean
) : ComponentAdapter() {

    init {
        // The base adapter passes this presenter to its holders. A listener that is not a
        // Presenter leaves it null.
        presenter = listener as? Presenter<*, *, *, *>
    }

    /** Every row knows its position before it is first bound, so the presenter can scroll to rows not shown yet. */
    override fun setItems(items: List<ComponentData>) {
        items.forEachIndexed { position, item -> item += AdapterPositionComponent(position) }
        super.setItems(items)
    }

    /**
     * An unknown or missing type gives -1, which getOrNull turns into null, so such rows fall
     * through to TitleHolder.
     */
    override fun getItemViewType(position: Int): Int = TYPES.indexOf(items[position].get<TypeStringComponent>()?.type)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        type: Int,
        presenter: Presenter<*, *, *, *>
    ): ScreenViewHolder<ComponentData, Presenter<*, *, *, *>> = when (TYPES.getOrNull(type)) {
        "description" -> DescriptionHolder(inflateView(parent, R.layout.item_field_description), listener)
        "status" -> StatusHolder(inflateView(parent, R.layout.item_field_status), listener)
        "text", "number", "phone", "email" -> InputFieldHolder(inflateView(parent, R.layout.item_field_input), listener)
        "datetime", "dropdown_multiple_choice" -> ValueFieldHolder(inflateView(parent, R.layout.item_field_value), listener)
        "multiple_choice" -> FieldMultipleChoiceHolder(parent, listener, isTablet)
        "file", "image" -> FieldFileHolder(parent, listener, isTablet)
        else -> TitleHolder(inflateView(parent, R.layout.item_field_title))
    }

    private companion object {
        /**
         * A type's index here is its view type, and both getItemViewType and onCreateViewHolder
         * read this one list. For example, "file" is type 9.
         */
        val TYPES = listOf(
            "description", "status", "text", "number", "phone", "email", "datetime",
            "dropdown_multiple_choice", "multiple_choice", "file", "image", "title"
        )
    }
}
