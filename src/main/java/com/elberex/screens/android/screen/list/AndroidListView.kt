/*
 * Paged list screen view. bindView wires the RecyclerView to a lazily made adapter and turns a
 * scroll past the bottom into a page request through ScrollDownPagination. It also links the
 * optional pull-to-refresh to the presenter's onRefresh and keeps the optional empty holder in
 * step with the adapter's item count. Each page request goes to the presenter's onLoadPage. The
 * lazy views read root, so touch them only after createRoot.
 */
package com.elberex.screens.android.screen.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.R
import com.elberex.core.data.components.ComponentAdapter
import com.elberex.core.services.OnLoadPageFinishCallback
import com.elberex.core.services.OnRequestPageListener
import com.elberex.core.services.ScrollDownPagination
import com.elberex.screens.android.AndroidView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection

/**
 * A screen view holding a paged list. Its layout has R.id.list_recycler, and may have
 * R.id.list_refresh (SwipyRefreshLayout) and R.id.list_empty (holder of the empty view, shown
 * while the adapter has no items).
 */
abstract class AndroidListView<P : ListPresenter<*, *, *, *>, A : ComponentAdapter> : AndroidView<P>() {

    /**
     * The adapter gets the presenter when first read, so it must not be read before createRoot has
     * stored the presenter.
     */
    val adapter: A by lazy { createAdapter().also { it.presenter = presenter } }
    val recyclerView: RecyclerView by lazy { root.findViewById(R.id.list_recycler) }
    val refreshLayout: SwipyRefreshLayout? by lazy { root.findViewById(R.id.list_refresh) }
    private val emptyContainer: ViewGroup? by lazy { root.findViewById(R.id.list_empty) }

    /** Requests pages from the presenter; stops the refresh spinner when a page is done. */
    val pagination = ScrollDownPagination(object : OnRequestPageListener {
        override fun onLoadPage(page: Int, onLoadCallback: OnLoadPageFinishCallback) {
            presenter.onLoadPage(page, object : OnLoadPageFinishCallback {
                override fun onLoadPageFinished(isLastPage: Boolean) {
                    // Both outcomes stop the spinner before the pagination hears the result, so a
                    // refresh never keeps spinning once the presenter answers.
                    refreshLayout?.isRefreshing = false
                    onLoadCallback.onLoadPageFinished(isLastPage)
                }

                override fun onLoadPageError() {
                    refreshLayout?.isRefreshing = false
                    onLoadCallback.onLoadPageError()
                }
            })
        }
    })

    abstract fun createAdapter(): A

    override fun getLayoutId(): Int = R.layout.screen_list

    /** Layout put into R.id.list_empty; 0 = none. */
    open fun getEmptyViewLayoutId(): Int = 0

    open fun isSwipeEnabled(): Boolean = false

    override fun bindView(view: View) {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only a downward scroll (dy > 0) that can't go further down (direction 1) asks
                // for the next page. A scroll up at the bottom, or a layout pass with dy 0, asks
                // for nothing.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) pagination.onScrollIsDown()
            }
        })
        refreshLayout?.apply {
            // The swipe gesture stays off unless a subclass turns it on, but the listener is set
            // either way.
            isEnabled = isSwipeEnabled()
            direction = SwipyRefreshLayoutDirection.TOP
            setOnRefreshListener { presenter.onRefresh() }
        }
        emptyContainer?.let { container ->
            if (getEmptyViewLayoutId() != 0) LayoutInflater.from(context).inflate(getEmptyViewLayoutId(), container)
            // Only full changes, inserts and removes recheck emptiness, since only these change
            // the count here.
            val observer = object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    container.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
            }
            adapter.registerAdapterDataObserver(observer)
            // Runs once now so the holder matches the adapter before any notification arrives; an
            // adapter that starts empty shows it at once.
            observer.onChanged()
        }
    }

    /** Starts paging over: loads page 1. */
    fun resetPage() {
        pagination.reset()
        // Calling onScrollIsDown right after reset makes the first request at once, instead of
        // waiting for the user to reach the bottom.
        pagination.onScrollIsDown()
    }

    fun refreshItem(position: Int) {
        adapter.notifyItemChanged(position)
    }
}
