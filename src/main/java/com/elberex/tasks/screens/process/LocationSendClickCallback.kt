/*
 * Wraps the presenter's send-click handler as a plain no-argument function object.
 */
package com.elberex.tasks.screens.process

internal class LocationSendClickCallback(private val presenter: TaskProcessPresenter) : () -> Unit {
    override fun invoke() {
        presenter.onSendClick()
    }
}
