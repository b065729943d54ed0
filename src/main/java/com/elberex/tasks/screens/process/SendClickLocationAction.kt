/*
 * Zero-argument callback that forwards each invocation to presenter.onSendClick.
 */
package com.elberex.tasks.screens.process

class SendClickLocationAction(private val presenter: TaskProcessPresenter): () -> Unit {

    override fun invoke() {
        presenter.onSendClick()
    }

}
