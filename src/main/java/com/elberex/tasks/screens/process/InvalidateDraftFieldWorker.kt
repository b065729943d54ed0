/*
 * Saves one field's type, value, selected options and comment into a draft through the interactor;
 * nothing is sent when draftId is null, and any failure is only printed, never rethrown.
 */
package com.elberex.tasks.screens.process

class InvalidateDraftFieldWorker(private val draftId: Int?,
                                 private val presenter: TaskProcessPresenter,
                                 private val fieldId: Int,
                                 private val type: String,
                                 private val value: String,
                                 private val options: List<Int>,
                                 private val comment: String) {

    suspend fun run() {
        try {
            draftId?.let { presenter.interactor.saveDraftField(it, fieldId, type, value, options, comment) }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

}
