package com.elberex.core.screens.dropdown_select_screen

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import com.elberex.core.R
import com.elberex.core.data.ComponentData
import com.elberex.core.data.IsSelectedComponent
import com.elberex.screens.android.screen.list.AndroidListView

/** Searchable list of options with a done button. */
abstract class DropdownSelectView<P : DropdownSelectPresenter<*, *>> : AndroidListView<P, DropdownSelectAdapter>() {

    /**
     * Looked up on first use, so it must not be read before root is set.
     */
    val doneBtn: View by lazy { root.findViewById(R.id.done_btn) }

    override fun getLayoutId(): Int = R.layout.screen_dropdown_select

    /** Given the activity's action bar when the view is bound. */
    abstract fun setActionBar(actionBar: ActionBar?)

    /** When transparent (tablet form) the options panel floats over a scrim and the screen below. */
    override fun bindView(view: View) {
        super.bindView(view)
        if (isTransparent()) {
            // The scrim covers the whole view. The margins keep the panel off the edges, so the
            // scrim shows around it.
            view.setBackgroundResource(R.color.dropdown_scrim)
            val margin = context.resources.getDimensionPixelSize(R.dimen.dropdown_panel_margin)
            (root.findViewById<View>(R.id.dropdown_panel).layoutParams as ViewGroup.MarginLayoutParams)
                .setMargins(margin, margin, margin, margin)
        }
        // Gets null when the activity has no support action bar, so implementations must accept
        // null.
        setActionBar(activity.supportActionBar)
    }

    fun setItems(items: List<ComponentData>) {
        // An arriving list ends any pull-to-refresh spinner. The refresh layout may be absent.
        refreshLayout?.isRefreshing = false
        adapter.setItems(items)
    }

    /** Makes [item] the one selected option. */
    fun setSelected(item: ComponentData) {
        // Compares by identity (!==), so an equal-looking other option is still cleared. Only rows
        // whose state changes are redrawn, and options hidden by a search are cleared too.
        presenter.items.filter { it !== item && it.contains(IsSelectedComponent) }.forEach {
            it -= IsSelectedComponent
            adapter.notifyItemChanged(it)
        }
        // The row of [item] is not redrawn here. The caller must call notifyItemChanged(item) for
        // that.
        if (!item.contains(IsSelectedComponent)) item += IsSelectedComponent
    }

    fun showDoneBtn() {
        doneBtn.visibility = View.VISIBLE
    }

    fun hideDoneBtn() {
        doneBtn.visibility = View.GONE
    }

    fun notifyItemChanged(item: ComponentData) {
        adapter.notifyItemChanged(item)
    }
}
