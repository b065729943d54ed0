/*
 * Option rows for the dropdown screen: a title, plus a checked control that mirrors whether the
 * item holds IsSelectedComponent. The base holder does all the work. The two subclasses differ
 * only by type, so the inflated layout decides whether an option looks like a checkbox or a radio
 * button.
 */
package com.elberex.tasks.screens.process.dropdown_list

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.elberex.core.R
import com.elberex.core.data.ComponentData
import com.elberex.core.data.IsSelectedComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.components.ComponentHolder
import com.elberex.core.data.components.OnComponentClickListener

/** An option row: a tap toggles its IsSelectedComponent, then reports the click. */
abstract class OptionViewHolder(view: View, listener: OnComponentClickListener) : ComponentHolder(view) {

    private val check: CompoundButton = view.findViewById(R.id.check)
    private val title: TextView = view.findViewById(R.id.title)

    init {
        view.setOnClickListener {
            // The item is toggled before the listener is told, so the listener sees the new
            // selection. The row itself is not redrawn here.
            if (actualData.contains(IsSelectedComponent)) actualData -= IsSelectedComponent else actualData += IsSelectedComponent
            listener.onComponentClick(actualData)
        }
    }

    override fun refreshState(actualData: ComponentData) {
        title.text = actualData.get<TitleComponent>()?.title
        check.isChecked = actualData.contains(IsSelectedComponent)
    }
}

/** A checkbox option (several may be chosen). */
class CheckBoxViewHolder(view: View, listener: OnComponentClickListener) : OptionViewHolder(view, listener)

/** A radio option; the screen keeps one selected. */
class RadioButtonViewHolder(view: View, listener: OnComponentClickListener) : OptionViewHolder(view, listener)
