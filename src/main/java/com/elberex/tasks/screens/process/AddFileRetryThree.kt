package com.elberex.tasks.screens.process

import com.elberex.core.data.ComponentData

class AddFileRetryThree(private val presenter: TaskProcessPresenter,
                      private val item: ComponentData): ()->Unit {
    override fun invoke() {

        // Retries adding the file after the no-connection dialog.
        presenter.onAddFile(item)

    }
}
