/*
 * Supplies the row view holders for a dropdown select list, picking a layout and holder class from
 * each item's view type: type 1 gets a checkbox row, type 2 a radio button row. Every holder
 * receives the listener passed to the adapter, so clicks on any row reach that same listener.
 */
package com.elberex.tasks.screens.process.dropdown_list

import android.view.ViewGroup
import com.elberex.core.R
import com.elberex.core.data.ComponentData
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.screens.dropdown_select_screen.DefaultItemViewHolder
import com.elberex.core.screens.dropdown_select_screen.DropdownSelectAdapter
import com.elberex.screens.android.screen.list.ScreenViewHolder
import com.elberex.screens.types.base.presenter.Presenter

class CustomDropDownSelectAdapter(
    listener: OnComponentClickListener
) : DropdownSelectAdapter(listener) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
        presenter: Presenter<*, *, *, *>
    ): ScreenViewHolder<ComponentData, Presenter<*, *, *, *>> {
        // Any view type other than 1 and 2, such as 0 or a negative value, falls through to
        // DefaultItemViewHolder, so an unrecognised type still renders as a plain clickable value
        // row instead of failing.
        val viewHolder: ScreenViewHolder<ComponentData, Presenter<*, *, *, *>> =
            when (viewType) {
                // checkbox options
                1 -> {
                    CheckBoxViewHolder(
                        inflateView(parent, R.layout.dsl_checkbox),
                        listener
                    )
                }
                // radio button options
                2 -> {
                    RadioButtonViewHolder(
                        inflateView(parent, R.layout.dsl_radiobutton),
                        listener
                    )
                }
                else -> DefaultItemViewHolder(
                    inflateView(parent, R.layout.item_form_value_clickable),
                    listener
                )
            }
        return viewHolder
    }
}
