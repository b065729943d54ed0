package com.elberex.core.screens.details

import com.elberex.core.screens.BaseRouter
import com.elberex.screens.types.base.presenter.Presenter

/** Presenter of a screen that shows one loaded item. */
abstract class BaseDetailsPresenter<R : BaseRouter, V : Any, I : Any, A : Any> : Presenter<R, V, I, A>() {

    /** True when the data is already there. */
    abstract fun loadData(): Boolean

    /** Fetches the data, then calls [onReceiveSuccess]. */
    abstract fun receiveData()

    override fun viewCreated() {
        super.viewCreated()
        // Every view creation reloads, so a recreated view gets its data again.
        reloadData()
    }

    open fun reloadData() {
        // loadData must return false when nothing is loaded, or receiveData is never called.
        if (loadData()) onDataLoaded() else receiveData()
    }

    open fun onReceiveSuccess() = onDataLoaded()

    open fun onDataLoaded() {}
}
