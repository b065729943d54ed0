/*
 * Hosts the dropdown list screen on top of DropdownSelectView and connects its widgets to
 * DropDownListPresenter. bindView adds a line decorator to the list and inflates a search menu
 * into the toolbar. It then wires back navigation, the done button and debounced search input to
 * the presenter. The tablet flag makes the screen transparent and lets a click on the root view
 * close it.
 */
package com.elberex.tasks.screens.process.dropdown_list

import android.view.View
import androidx.appcompat.app.ActionBar
import com.elberex.core.di.annotations.IsTablet
import com.elberex.core.screens.dropdown_select_screen.DropdownSelectView
import com.elberex.core.view.CustomSearchView
import com.elberex.core.view.DebouncedQueryTextListener
import com.elberex.core.view.ElberexToolbar
import com.elberex.core.view.decorators.StubPaddingNoImageLineDecorator
import com.elberex.tasks.R
import javax.inject.Inject

class DropDownListView @Inject constructor(
    @IsTablet private val isTablet: Boolean
) : DropdownSelectView<DropDownListPresenter>() {

    /**
     * Looked up lazily from root, so it must not be read before the root view exists.
     */
    private val toolbar by lazy { root.findViewById<ElberexToolbar>(com.elberex.core.R.id.toolbar) }

    /**
     * On tablets the screen is drawn transparent, and bindView lets a click on the root view close
     * it.
     */
    override fun isTransparent() = isTablet

    override fun setActionBar(actionBar: ActionBar?) {
    }

    override fun createAdapter(): CustomDropDownSelectAdapter {
        return CustomDropDownSelectAdapter(presenter)
    }

    override fun isSwipeEnabled(): Boolean {
        return true
    }

    override fun bindView(view: View) {
        super.bindView(view)
        recyclerView.addItemDecoration(
            StubPaddingNoImageLineDecorator(context) { _, _ ->
                true
            }
        )

        toolbar.inflateMenu(com.elberex.core.R.menu.menu_search)
        val searchView =
            toolbar.menu.findItem(com.elberex.core.R.id.search).actionView as? CustomSearchView ?: return

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener {
            // Leaving through navigation goes through onCloseScreen, which restores the initial
            // selections before going back.
            presenter.onCloseScreen()
        }
        if(isTablet){
            view.setOnClickListener {
                presenter.onCloseScreen()
            }
        }
        doneBtn.setOnClickListener {
            // The done button calls back directly, so it keeps the current selections instead of
            // restoring them.
            presenter.back()
        }

        // Queries reach the presenter only through the debounced callback, so the list is filtered
        // when typing settles rather than on every keystroke.
        searchView.setOnQueryTextListener(object : DebouncedQueryTextListener() {
            override fun onQueryDebounce(query: String) {
                presenter.setUserQuery(query)
            }
        })
        toolbar.title = context.getString(R.string.common_choose_placeholder)
    }

    fun isTablet() = isTablet
}
