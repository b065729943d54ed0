/*
 * Turns each Result from a flow into updates on the verification group picker: adapter items,
 * pagination, the EmptyFrameView state, and whether the list, empty view and button are visible.
 * An error reports to pagination and picks the Network state. Two CodeException codes get their
 * own handling, and any other error shows a message. A success replaces the items and picks the
 * state from the search query. The visibility logic at the end runs for every emission.
 */
package com.elberex.authorization.screens.verification.info.group

import android.view.View
import android.widget.TextView

import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView

import com.elberex.authorization.AuthRouter
import com.elberex.authorization.screens.verification.info.group.SelectVerificationGroupScreen.Arguments
import com.elberex.authorization.screens.verification.info.group.SelectVerificationGroupViewModel.Result
import com.elberex.commonresources.views.EmptyFrameView
import com.elberex.core.R
import com.elberex.core.experemental.screens.notification.CommonMessage
import com.elberex.core.gone
import com.elberex.core.services.CodeException
import com.elberex.core.services.ScrollDownPagination
import com.elberex.core.string
import com.elberex.core.visible
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.FlowCollector

internal class SelectVerificationGroupResultCollector(
    private val pagination: ScrollDownPagination,
    private val screen: SelectVerificationGroupScreen,
    private val arguments: Arguments,
    private val selectedId: AtomicReference<Int?>,
    private val adapter: SelectVerificationGroupAdapter,
    private val refreshLayout: SwipyRefreshLayout,
    private val emptyView: EmptyFrameView,
    private val list: RecyclerView,
    private val button: View
) : FlowCollector<Result> {

    override suspend fun emit(value: Result) {
        // Loading is the default, so a Result.Loading emission keeps the Loading state and the
        // list is hidden below.
        var newState: EmptyFrameView.State = EmptyFrameView.State.Loading
        when (value) {
            is Result.Error -> {
                pagination.onLoadPageError()
                newState = EmptyFrameView.State.Network

                if (value.throwable is CodeException) {
                    when (value.throwable.code) {
                        // Code 4014 leaves the screen through the router with the root id and two
                        // nulls.
                        4014 -> {
                            screen.navigate(
                                AuthRouter.backVerificationGroupResult(arguments.rootId, null, null)
                            )
                        }

                        4015 -> {
                            // Code 4015 resets the shared selection to the root id and then
                            // reloads through the pagination.
                            selectedId.set(arguments.rootId)
                            screen.refresh(pagination)
                        }

                        else -> screen.showMessage(CommonMessage.error(value.throwable))
                    }
                } else {
                    screen.showMessage(CommonMessage.error(value.throwable))
                }
            }

            is Result.Loading -> {}

            is Result.Success -> {
                adapter.items = value.items
                pagination.onLoadPageFinished(value.isLastPage)

                // A query of zero or one character such as "a" gives SearchStart, "ab" gives
                // Search, and no query gives List.
                newState = value.searchQuery?.let {
                    if (it.length < 2)
                        EmptyFrameView.State.SearchStart
                    else
                        EmptyFrameView.State.Search
                } ?: EmptyFrameView.State.List
            }
        }

        refreshLayout.isRefreshing = false
        emptyView.state = newState
        emptyView.findViewById<TextView>(R.id.search_start_text)?.text =
            screen.context.string(
                R.string.common_search_s_symbols_hint_text,
                2
            )

        // The empty view also shows after a success with zero items, not only while loading.
        if (
            newState == EmptyFrameView.State.Loading ||
            adapter.itemCount == 0
        ) {
            list.gone()
            emptyView.visibility = View.VISIBLE
        } else {
            list.visible()
            emptyView.visibility = View.GONE
        }

        // The button is hidden exactly when the empty view is visible.
        button.isGone = !emptyView.isGone
    }
}
