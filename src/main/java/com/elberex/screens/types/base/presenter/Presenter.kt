package com.elberex.screens.types.base.presenter

import com.elberex.core.screens.BaseRouter

/** A screen's logic; the host sets view, interactor, router and arguments before viewCreated(). */
abstract class Presenter<R : BaseRouter, V : Any, I : Any, A : Any> {
    /**
     * Each throws if read before the host sets it.
     */
    lateinit var view: V
    lateinit var interactor: I
    lateinit var router: R
    lateinit var arguments: A

    open fun viewCreated() {}

    open fun showed() {}

    open fun hided() {}

    open fun destroy() {}

    /**
     * Overridden where back must go elsewhere, as TaskCompletePresenter does.
     */
    open fun back() = router.back()
}
