package com.elberex.tasks.screens.process

import com.elberex.core.data.ComponentData

/**
 * Holds the item, so the retry adds the file to the same field.
 */
class AddFileRetry(private val presenter: TaskProcessPresenter,
                   private val item: ComponentData): ()->Unit {

    override fun invoke() {

        // Retries adding the file after the fake-location, position-not-found or no-connection
        // dialog.
        presenter.onAddFile(item)

    }

}
