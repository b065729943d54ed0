/*
 * Holds the most recently attached toolbar through a weak reference. Showing the logo does nothing
 * when no toolbar is attached or the toolbar has been collected.
 */
package com.elberex.core.view

import androidx.appcompat.widget.Toolbar
import com.elberex.core.R
import java.lang.ref.WeakReference
import javax.inject.Inject
import javax.inject.Singleton

/** Puts the company logo on the toolbar attached last. */
@Singleton
class LogoController @Inject constructor() {

    private var toolbar: WeakReference<Toolbar>? = null

    fun attachToolbar(toolbar: Toolbar?) {
        this.toolbar = toolbar?.let { WeakReference(it) }
    }

    fun showCompanyLogo() {
        toolbar?.get()?.setLogo(R.drawable.ic_company_logo)
    }
}
