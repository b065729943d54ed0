/*
 * Runs the back callback, shows a toast when offline, then marks the draft as saved either way.
 */
package com.elberex.tasks.screens.process

class BackPressedAction(private val callback: () -> Unit,
                        private val presenter: TaskProcessPresenter) : ()->Unit {

    override fun invoke() {

        callback()
        if (!presenter.interactor.isOnline())
            presenter.view.showOfflineDraftSaveToast()
        presenter.offlineDraftSaveProvider.setIsDraftSaved(true)

    }

}
