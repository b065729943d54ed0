package com.elberex.tasks.screens.process

import com.elberex.core.data.ComponentData

class AddFileRetryOne(private val presenter: TaskProcessPresenter,
                      private val item: ComponentData): ()->Unit {

    override fun invoke() {

        // Retries adding the file after the fake-location dialog.
        presenter.onAddFile(item)

    }

}
