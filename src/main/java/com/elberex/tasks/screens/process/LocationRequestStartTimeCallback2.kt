package com.elberex.tasks.screens.process

/**
 * Function object whose only effect is asking the presenter for the start time.
 */
internal class LocationRequestStartTimeCallback2(
    private val presenter: TaskProcessPresenter
) : () -> Unit {
    override fun invoke() {
        presenter.requestStartTime()
    }
}
