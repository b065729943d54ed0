/*
 * Wraps the presenter's start-time request as a plain no-argument function object.
 */
package com.elberex.tasks.screens.process

internal class RequestStartTimeCallback(private val presenter: TaskProcessPresenter) : () -> Unit {
    override fun invoke() {
        presenter.requestStartTime()
    }
}
