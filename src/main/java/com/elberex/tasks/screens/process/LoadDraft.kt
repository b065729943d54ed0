/*
 * Loads the stored draft for this screen's task id through the interactor, possibly null.
 */
package com.elberex.tasks.screens.process

import com.elberex.tasks.data.model.DraftModel

internal suspend fun TaskProcessPresenter.loadDraft(): DraftModel? {
    return interactor.getDraft(taskId = arguments.id)
}
