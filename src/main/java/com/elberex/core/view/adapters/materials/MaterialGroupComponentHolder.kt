package com.elberex.core.view.adapters.materials

import android.view.View
import android.widget.TextView
import com.elberex.core.R
import com.elberex.core.data.ComponentData
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.components.ComponentHolder
import com.elberex.core.data.components.OnComponentClickListener

/** A group header showing the item's title; headers take no clicks, so [listener] stays unused. */
class MaterialGroupComponentHolder(
    view: View,
    @Suppress("UNUSED_PARAMETER") listener: OnComponentClickListener?
) : ComponentHolder(view) {

    private val title: TextView = view.findViewById(R.id.title)

    override fun refreshState(actualData: ComponentData) {
        // A group without a TitleComponent shows an empty header. The text is set to null, not
        // left over from a recycled row.
        title.text = actualData.get<TitleComponent>()?.title
    }
}
