/*
 * Shows each ComponentData item as a full-width TextView holding its TitleComponent title, or a
 * blank row when the item has none. setItems swaps the whole list and redraws all rows, so rows
 * appear only after a list is set.
 */
package com.elberex.tasks.screens.history_task_detalization.adapter

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.data.ComponentData
import com.elberex.core.data.TitleComponent

/** Comment rows, each showing its item's TitleComponent; a tap calls [onClickListener]. */
class TaskCommentsAdapter(private val onClickListener: () -> Unit) : RecyclerView.Adapter<TaskCommentsAdapter.Holder>() {

    private var items: List<ComponentData> = emptyList()

    fun setItems(items: List<ComponentData>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val text = TextView(parent.context)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The listener is set once per created view, not on each bind, and it takes no row
        // argument, so the callback cannot tell which comment was tapped.
        text.setOnClickListener { onClickListener() }
        return Holder(text)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = items[position].get<TitleComponent>()?.title
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)
}
