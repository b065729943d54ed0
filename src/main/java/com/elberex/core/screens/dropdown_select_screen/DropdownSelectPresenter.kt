package com.elberex.core.screens.dropdown_select_screen

import com.elberex.core.data.ComponentData
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.screens.BaseRouter
import com.elberex.screens.android.screen.list.ListPresenter

/** Presenter of a list of options to pick from: [items] are all options, [query] the search text. */
abstract class DropdownSelectPresenter<I : Any, A : Any> :
    ListPresenter<BaseRouter, DropdownSelectView<*>, I, A>(), OnComponentClickListener {

    /**
     * Holds every option, not just the shown ones. setSelected in the view clears the selection
     * across this whole list.
     */
    val items = ArrayList<ComponentData>()
    /**
     * Empty means no search text.
     */
    var query: String = ""
}
