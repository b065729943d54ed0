/*
 * Every option, whatever its type, gets a DefaultItemViewHolder inflated from the clickable
 * form-value layout. The holder reports taps to the listener passed to this adapter.
 */
package com.elberex.core.screens.dropdown_select_screen

import android.view.ViewGroup
import com.elberex.core.R
import com.elberex.core.data.ComponentData
import com.elberex.core.data.TypeIdComponent
import com.elberex.core.data.components.ComponentAdapter
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.screens.android.screen.list.ScreenViewHolder
import com.elberex.screens.types.base.presenter.Presenter

/** Options adapter; the view type is the option's TypeIdComponent.typeId (0 without one). */
open class DropdownSelectAdapter(protected val listener: OnComponentClickListener) : ComponentAdapter() {

    /**
     * Example: an option whose TypeIdComponent has typeId 3 gets view type 3, and an option
     * without one gets 0. onCreateViewHolder ignores the type, so it only splits the
     * RecyclerView's holder pools.
     */
    override fun getItemViewType(position: Int): Int = items[position].get<TypeIdComponent>()?.typeId ?: 0

    override fun onCreateViewHolder(
        parent: ViewGroup,
        type: Int,
        presenter: Presenter<*, *, *, *>
    ): ScreenViewHolder<ComponentData, Presenter<*, *, *, *>> =
        DefaultItemViewHolder(inflateView(parent, R.layout.item_form_value_clickable), listener)
}
