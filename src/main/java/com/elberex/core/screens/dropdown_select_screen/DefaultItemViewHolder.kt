/*
 * Shows one option row. The title comes from the item's TitleComponent, and a tap anywhere on the
 * row hands the bound item to the listener given at construction.
 */
package com.elberex.core.screens.dropdown_select_screen

import android.view.View
import android.widget.TextView
import com.elberex.core.R
import com.elberex.core.data.ComponentData
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.components.ComponentHolder
import com.elberex.core.data.components.OnComponentClickListener

/** A clickable option row showing the option's title. */
class DefaultItemViewHolder(view: View, listener: OnComponentClickListener) : ComponentHolder(view) {
    private val title: TextView = view.findViewById(R.id.title)

    init {
        // actualData is read when the tap happens rather than captured here, so the listener gets
        // whatever the holder holds at that moment.
        view.setOnClickListener { listener.onComponentClick(actualData) }
    }

    override fun refreshState(actualData: ComponentData) {
        title.text = actualData.get<TitleComponent>()?.title
    }
}
