/*
 * Shows a list of ComponentData rows. setItems replaces the whole list, and subclasses build each
 * row's holder with the presenter. Before binding, each item gets its current position written
 * into it as an AdapterPositionComponent.
 */
package com.elberex.core.data.components

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.data.AdapterPositionComponent
import com.elberex.core.data.ComponentData
import com.elberex.screens.android.screen.list.ScreenViewHolder
import com.elberex.screens.types.base.presenter.Presenter

/** Adapter of ComponentData rows; [presenter] must be set before the first holder is created. */
abstract class ComponentAdapter : RecyclerView.Adapter<ScreenViewHolder<ComponentData, Presenter<*, *, *, *>>>() {

    var presenter: Presenter<*, *, *, *>? = null
    /**
     * Copy of the list passed to setItems; the caller's list is not kept.
     */
    private val data = ArrayList<ComponentData>()
    val items: List<ComponentData> get() = data

    open fun setItems(items: List<ComponentData>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * indexOf uses ComponentData.equals, so another instance with the same IdComponent and group
     * flag finds the row; an item not in the list is ignored.
     */
    fun notifyItemChanged(item: ComponentData) {
        data.indexOf(item).takeIf { it >= 0 }?.let { notifyItemChanged(it) }
    }

    fun inflateView(parent: ViewGroup, @LayoutRes layout: Int): View =
        LayoutInflater.from(parent.context).inflate(layout, parent, false)

    abstract fun onCreateViewHolder(
        parent: ViewGroup,
        type: Int,
        presenter: Presenter<*, *, *, *>
    ): ScreenViewHolder<ComponentData, Presenter<*, *, *, *>>

    /**
     * Throws IllegalStateException when presenter is still null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        onCreateViewHolder(parent, viewType, checkNotNull(presenter) { "ComponentAdapter.presenter is not set" })

    override fun onBindViewHolder(holder: ScreenViewHolder<ComponentData, Presenter<*, *, *, *>>, position: Int) {
        val item = data[position]
        // Replaces any earlier position on the item, so it always holds its latest bound row.
        item += AdapterPositionComponent(position)
        holder.bind(item, presenter)
    }

    override fun getItemCount(): Int = data.size

    /**
     * For an item with an IdComponent, the id comes from that id and the group flag, so it stays
     * the same across setItems; items without one use the identity hash.
     */
    override fun getItemId(position: Int): Long = data[position].hashCode().toLong()
}
