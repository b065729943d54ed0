/*
 * RecyclerView adapter for a choice field's options. Each row is a checkbox or radio button made
 * in code, checked when its item holds IsCheckedComponent. A click edits the items' components
 * directly, so the caller's list carries the selection. It then redraws every row and calls
 * onChange.
 */
package com.elberex.tasks.screens.common

import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.data.ComponentData
import com.elberex.core.data.IsCheckedComponent
import com.elberex.core.data.TitleComponent

/**
 * The options of a choice field: checkboxes toggling IsCheckedComponent when [isMultiple], else
 * radio buttons keeping it on one option; [onChange] runs after each change.
 */
class ChooserAdapter(
    private val isMultiple: Boolean,
    private val onChange: () -> Unit
) : RecyclerView.Adapter<ChooserAdapter.Holder>() {

    private var items: List<ComponentData> = emptyList()

    fun setItems(items: List<ComponentData>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val button = if (isMultiple) AppCompatCheckBox(parent.context) else AppCompatRadioButton(parent.context)
        button.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(button)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.button.text = item.get<TitleComponent>()?.title
        holder.button.isChecked = item.contains(IsCheckedComponent)
        holder.button.setOnClickListener {
            // Single choice: the mark is cleared from all items first, so after the next line only
            // the clicked one is marked.
            if (!isMultiple) items.forEach { it -= IsCheckedComponent }
            // In single mode the contains check is skipped, so clicking the chosen radio keeps it
            // chosen instead of clearing it.
            if (isMultiple && item.contains(IsCheckedComponent)) item -= IsCheckedComponent else item += IsCheckedComponent
            notifyDataSetChanged()
            onChange()
        }
    }

    class Holder(val button: CompoundButton) : RecyclerView.ViewHolder(button)
}
