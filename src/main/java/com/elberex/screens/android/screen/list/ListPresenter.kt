package com.elberex.screens.android.screen.list

import com.elberex.core.screens.BaseRouter
import com.elberex.core.services.OnLoadPageFinishCallback
import com.elberex.core.services.OnRequestPageListener
import com.elberex.screens.types.base.presenter.Presenter

/** Presenter of a paged list: the view's pagination asks [onLoadPage] for pages from 1 on. */
/** [V] is an AndroidListView subclass. */
abstract class ListPresenter<R : BaseRouter, V : Any, I : Any, A : Any> :
    Presenter<R, V, I, A>(), OnRequestPageListener {

    /**
     * Loading starts as soon as the view is bound, because Screen.create calls viewCreated after
     * bindView.
     */
    override fun viewCreated() {
        super.viewCreated()
        onRefresh()
    }

    /** Reloads from page 1. */
    open fun onRefresh() {
        (view as AndroidListView<*, *>).resetPage()
    }

    /**
     * Default reports one final page with nothing added, so the list stays empty until overridden.
     */
    override fun onLoadPage(page: Int, onLoadCallback: OnLoadPageFinishCallback) {
        onLoadCallback.onLoadPageFinished(true)
    }

    open fun refreshItem(position: Int) {
        (view as AndroidListView<*, *>).refreshItem(position)
    }
}
