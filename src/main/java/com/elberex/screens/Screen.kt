package com.elberex.screens

import android.view.ViewGroup
import com.elberex.core.app.BaseApp
import com.elberex.core.screens.BaseRouter
import com.elberex.screens.android.AndroidView
import com.elberex.screens.types.base.presenter.Presenter
import java.lang.reflect.ParameterizedType

/**
 * One screen of the stack: presenter, view and interactor wired by [create]; the router is an
 * instance of the class given as [R], made by the assembly.
 */
@Suppress("UNCHECKED_CAST")
abstract class Screen<R : BaseRouter, P : Presenter<*, *, *, *>, V : AndroidView<*>, I : Any, A : Any>(
    val presenter: P,
    val view: V,
    val interactor: I
) {
    /**
     * Set only when create gets non-null arguments; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var arguments: A

    /** True when the host may pop this screen on a back press. */
    open fun canGoBack(): Boolean = true

    /**
     * Arguments, router, view and interactor are all set before the root is built, and viewCreated
     * runs last, after bindView, so presenters may use any of them there.
     */
    fun create(host: ScreenHost, arguments: Any?, parent: ViewGroup) {
        // Erased cast so the setters below accept Any.
        val presenter = presenter as Presenter<BaseRouter, Any, Any, Any>
        if (arguments != null) {
            this.arguments = arguments as A
            presenter.arguments = arguments
        }
        // The host is set on the router before the presenter can call it.
        presenter.router = (BaseApp.getApplication().assembly.getInstance(routerClass()) as BaseRouter)
            .also { it.host = host }
        presenter.view = view
        presenter.interactor = interactor
        val view = view as AndroidView<Presenter<*, *, *, *>>
        view.bindView(view.createRoot(host.activity, presenter, parent))
        presenter.viewCreated()
    }

    fun showed() {
        view.showed()
        presenter.showed()
    }

    fun hided() {
        view.hided()
        presenter.hided()
    }

    fun destroy() {
        presenter.destroy()
        view.destroy()
    }

    private fun routerClass(): Class<*> {
        var type: Class<*> = javaClass
        // Climbs to the direct subclass of Screen. R must be given there as a concrete class
        // (TaskAboutScreen gives TasksRouter); a type variable fails the cast.
        while (type.superclass != Screen::class.java) type = type.superclass
        return (type.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
    }
}
