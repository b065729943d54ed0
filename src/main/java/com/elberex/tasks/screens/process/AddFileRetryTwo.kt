package com.elberex.tasks.screens.process

import com.elberex.core.data.ComponentData

class AddFileRetryTwo(private val presenter: TaskProcessPresenter,
                      private val item: ComponentData): ()->Unit {

    override fun invoke() {

        // Retries adding the file after the position-not-found dialog.
        presenter.onAddFile(item)

    }

}
