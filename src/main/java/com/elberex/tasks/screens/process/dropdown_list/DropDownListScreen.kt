package com.elberex.tasks.screens.process.dropdown_list

import com.elberex.core.app.BaseApp
import com.elberex.core.screens.BaseRouter
import com.elberex.screens.Screen
import com.elberex.screens.android.screenoptions.OptionValue
import com.elberex.screens.android.screenoptions.ScreenOptions

/** Choosing the options of a dropdown field. */
@ScreenOptions(hasActionBar = OptionValue.DISABLED)
class DropDownListScreen : Screen<
        BaseRouter,
        DropDownListPresenter,
        DropDownListView,
        DropDownListInteractor,
        DropDownListArguments>(
    presenter = BaseApp.getApplication().assembly.getInstance(DropDownListPresenter::class.java),
    view = BaseApp.getApplication().assembly.getInstance(DropDownListView::class.java),
    interactor = DropDownListInteractor()
) {
    /** A back press leaves like the close button: the choices it opened with come back. */
    override fun canGoBack(): Boolean {
        // Returning false leaves the back handling to onCloseScreen.
        presenter.onCloseScreen()
        return false
    }
}
