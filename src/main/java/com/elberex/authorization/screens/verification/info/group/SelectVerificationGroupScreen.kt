/*
 * Screen of the verification group chooser. It builds its presenter and view directly, takes the
 * view model from the Guice assembly and gives the presenter a back reference in init. The
 * presenter calls back into it to navigate through its router, restart pagination and show
 * messages on the view.
 */
package com.elberex.authorization.screens.verification.info.group

import android.content.Context
import com.elberex.authorization.AuthRouter
import com.elberex.core.app.BaseApp
import com.elberex.core.experemental.screens.notification.CommonMessage
import com.elberex.core.screens.Command
import com.elberex.core.services.ScrollDownPagination
import com.elberex.core.showMessage
import com.elberex.screens.Screen

/** Choosing one sub-group of the group [Arguments.rootId]; the choice goes back through [AuthRouter]. */
class SelectVerificationGroupScreen : Screen<
        AuthRouter,
        SelectVerificationGroupPresenter,
        SelectVerificationGroupView,
        SelectVerificationGroupViewModel,
        SelectVerificationGroupScreen.Arguments>(
    presenter = SelectVerificationGroupPresenter(),
    view = SelectVerificationGroupView(),
    interactor = BaseApp.getApplication().assembly.getInstance(SelectVerificationGroupViewModel::class.java)
) {

    class Arguments(val rootId: Int)

    init {
        /**
         * Must run before viewCreated, which reads presenter.screen.
         */
        presenter.screen = this
    }

    val context: Context get() = view.context

    fun navigate(command: Command) = presenter.router.navigate(command)

    /** Loads the list again from page 1. */
    fun refresh(pagination: ScrollDownPagination) {
        // The reset must come first; otherwise the request would continue from the current page.
        pagination.reset()
        pagination.onScrollIsDown()
    }

    fun showMessage(message: CommonMessage) = view.showMessage(message)
}
