/*
 * Frame that shows one layout per empty-list state. Setting state removes the children and
 * inflates the layout mapped to that state, so List, which has no entry by default, leaves the
 * frame empty. setStateView replaces a state's layout and applies it at once if that state is
 * showing.
 */
package com.elberex.commonresources.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import com.elberex.core.R

/** Shows the layout registered for the current [state]; [State.List] shows nothing. */
class EmptyFrameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    enum class State { Loading, List, Network, SearchStart, Search }

    private val layouts = mutableMapOf(
        State.Loading to R.layout.empty_state_loading,
        State.Network to R.layout.empty_state_network,
        State.SearchStart to R.layout.empty_state_search_start,
        State.Search to R.layout.empty_state_search
    )

    var state: State = State.List
        set(value) {
            field = value
            removeAllViews()
            // Each assignment inflates again, even when the state is unchanged.
            layouts[value]?.let { LayoutInflater.from(context).inflate(it, this, true) }
        }

    fun setStateView(state: State, @LayoutRes layout: Int) {
        layouts[state] = layout
        if (this.state == state) this.state = state
    }
}
