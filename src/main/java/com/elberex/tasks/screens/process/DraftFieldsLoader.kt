/*
 * Loads the saved answer fields of the draft with draftId through the presenter's interactor.
 */
package com.elberex.tasks.screens.process

import com.elberex.tasks.data.model.AnswerDraftModel

class DraftFieldsLoader(private val presenter: TaskProcessPresenter,
                   private val draftId: Int) {

    suspend fun load(): List<AnswerDraftModel> {
        return presenter.interactor.getDraftFields(draftId)
    }

}
