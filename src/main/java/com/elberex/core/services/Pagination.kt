package com.elberex.core.services

interface OnLoadPageFinishCallback {
    fun onLoadPageFinished(isLastPage: Boolean)
    fun onLoadPageError()
}

interface OnRequestPageListener {
    /**
     * The implementer must call exactly one method of onLoadCallback. Otherwise no further page is
     * requested until reset().
     */
    fun onLoadPage(page: Int, onLoadCallback: OnLoadPageFinishCallback)
}

interface OnDownScrollListener {
    fun onScrollIsDown()
}

/** Requests the next page (pages start at 1) when the list is scrolled down, unless one is loading or the last was reached. */
class ScrollDownPagination(private val listener: OnRequestPageListener) : OnDownScrollListener, OnLoadPageFinishCallback {

    /**
     * page is the last page loaded, and 0 means none yet.
     */
    private var page = 0
    private var requestedPage = 0
    private var isLoading = false
    private var isLastPage = false
    private var resets = 0

    fun reset() {
        // Counting resets lets answers to loads started before this call be recognised and
        // dropped.
        resets++
        page = 0
        isLoading = false
        isLastPage = false
    }

    override fun onScrollIsDown() {
        if (isLoading || isLastPage) return
        isLoading = true
        // page moves forward only on success, so after an error the next scroll asks for the same
        // page again.
        requestedPage = page + 1
        // An answer to a load that reset() has superseded changes nothing.
        val resetsAtRequest = resets
        listener.onLoadPage(requestedPage, object : OnLoadPageFinishCallback {
            override fun onLoadPageFinished(isLastPage: Boolean) {
                if (resets == resetsAtRequest) this@ScrollDownPagination.onLoadPageFinished(isLastPage)
            }

            override fun onLoadPageError() {
                if (resets == resetsAtRequest) this@ScrollDownPagination.onLoadPageError()
            }
        })
    }

    /**
     * A direct call skips the reset check done by the per-request callback.
     */
    override fun onLoadPageFinished(isLastPage: Boolean) {
        page = requestedPage
        this.isLastPage = isLastPage
        isLoading = false
    }

    override fun onLoadPageError() {
        isLoading = false
    }
}

/** Requests pages 1, 2, ... until one comes back empty and joins them. */
abstract class PaginationRequestExecutor<T> {

    abstract suspend fun request(page: Int): List<T>

    /**
     * An exception from request() leaves run() at once, and the pages already joined are not
     * returned.
     */
    suspend fun run(): List<T> {
        val result = ArrayList<T>()
        var page = 1
        while (true) {
            val items = request(page++)
            if (items.isEmpty()) return result
            result.addAll(items)
        }
    }
}
