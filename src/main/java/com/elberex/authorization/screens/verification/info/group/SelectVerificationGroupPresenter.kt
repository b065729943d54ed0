/*
 * Presenter of the verification group chooser. It wires the list, pull to refresh, a debounced
 * search and the select button, then feeds the view model's results to a collector that updates
 * pagination, list, empty view and button. ScrollDownPagination calls onLoadPage for each page; a
 * refresh resets it and asks for page 1. The screen field must be set before viewCreated, which
 * the screen's init does. The chosen id and name are sent back through AuthRouter when the button
 * is pressed.
 */
package com.elberex.authorization.screens.verification.info.group

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elberex.authorization.AuthRouter
import com.elberex.core.R
import com.elberex.core.services.OnLoadPageFinishCallback
import com.elberex.core.services.OnRequestPageListener
import com.elberex.core.services.ScrollDownPagination
import com.elberex.core.string
import com.elberex.core.view.DebouncedQueryTextListener
import com.elberex.screens.types.base.presenter.Presenter
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SelectVerificationGroupPresenter : Presenter<
        AuthRouter,
        SelectVerificationGroupView,
        SelectVerificationGroupViewModel,
        SelectVerificationGroupScreen.Arguments>(),
    OnRequestPageListener, CoroutineScope by MainScope() {

    /**
     * Set by SelectVerificationGroupScreen's init; every callback here reads it.
     */
    lateinit var screen: SelectVerificationGroupScreen
    private val pagination = ScrollDownPagination(this)
    /**
     * Shared with the adapter and the result collector; null means nothing is chosen yet.
     */
    private val selectedId = AtomicReference<Int?>()
    private var selectedName: String? = null
    private var query: String? = null
    private val adapter = SelectVerificationGroupAdapter(selectedId) {
        selectedName = it.name
        view.button.isEnabled = true
    }

    override fun viewCreated() {
        view.setTitle(view.context.string(R.string.verification_group_title))
        view.list.layoutManager = LinearLayoutManager(view.context)
        view.list.adapter = adapter
        view.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // dy 0 comes after a layout: a first page that doesn't fill the screen asks for the next one too.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy >= 0 && !recyclerView.canScrollVertically(1)) pagination.onScrollIsDown()
            }
        })
        view.refreshLayout.setOnRefreshListener { screen.refresh(pagination) }
        view.search.setOnQueryTextListener(object : DebouncedQueryTextListener() {
            override fun onQueryDebounce(query: String) {
                // A null stored query compares as empty, so clearing an already empty field does
                // not reload.
                if (query == this@SelectVerificationGroupPresenter.query.orEmpty()) return
                // An empty query is stored as null, so load receives no search text.
                this@SelectVerificationGroupPresenter.query = query.ifEmpty { null }
                screen.refresh(pagination)
            }
        })
        // Stays disabled until a row is picked or the root is listed alone.
        view.button.isEnabled = false
        view.button.setOnClickListener {
            // selectedName is null when the root row is chosen, matching that row's null name.
            screen.navigate(AuthRouter.backVerificationGroupResult(arguments.rootId, selectedId.get(), selectedName))
        }
        // Collection runs in this presenter's MainScope and stops when destroy cancels it.
        launch {
            interactor.results.collect(
                SelectVerificationGroupResultCollector(
                    pagination, screen, arguments, selectedId, adapter,
                    view.refreshLayout, view.emptyView, view.list, view.button
                )
            )
        }
        // results is a StateFlow that keeps its latest value, so the collector still sees the
        // outcome of this first request even if it starts afterwards.
        screen.refresh(pagination)
    }

    /** After a 4015 answer the root is selected and listed alone. */
    override fun onLoadPage(page: Int, onLoadCallback: OnLoadPageFinishCallback) {
        // In this case page requests list the root alone without calling the server, and the
        // button is enabled because the root is already the choice.
        if (selectedId.get() == arguments.rootId) {
            view.button.isEnabled = true
            interactor.showRoot(arguments.rootId)
        } else {
            interactor.load(arguments.rootId, page, query)
        }
    }

    override fun destroy() {
        // Cancels both this scope and the view model's, so neither the collection nor a running
        // request outlives the screen.
        cancel()
        interactor.clear()
    }
}
