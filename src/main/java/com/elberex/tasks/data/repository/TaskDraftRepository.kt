/*
 * Bridges the draft and draft-answer tables to model objects, for saving, reading and pruning
 * drafts. A draft row holds the task, save time, start position and start time, and answer rows
 * hang off it by draft id. So each delete in draftsDB is followed by a matching delete in
 * answersDB on TaskAnswerDraftTable.COLUMN_DRAFT_TASK_ID. Multiple-choice answers are kept as one
 * comma-joined string of option ids: saveField writes it and getAnswersDraftList splits it back
 * into a list.
 */
package com.elberex.tasks.data.repository

import com.elberex.tasks.data.db.providers.TasksAnswerDraftProvider
import com.elberex.tasks.data.db.providers.TasksDraftProvider
import com.elberex.tasks.data.db.tables.TaskAnswerDraftTable
import com.elberex.tasks.data.db.tables.TaskDraftTable
import com.elberex.tasks.data.model.AnswerDraftModel
import com.elberex.tasks.data.model.DraftModel

class TaskDraftRepository(
    private val answersDB: TasksAnswerDraftProvider,
    private val draftsDB: TasksDraftProvider,
) {
    companion object {
        /**
         * Retention window used by deleteOldDraft; 7 days is 604,800,000 ms.
         */
        const val DAYS_FOR_STORE = 7
    }

    suspend fun getDraft(
        taskId: Int,
    ): DraftModel? {
        // Only the first row for the task is returned, and the result is null when the task has no
        // draft.
        return draftsDB.getListByTaskId(taskId).map {
            DraftModel(
                it.taskId,
                it.id,
                it.saveDate,
                Pair(it.latitude, it.longitude),
                it.startTime,
            )
        }.firstOrNull()
    }

    suspend fun getDraftsList(): List<DraftModel> {
        return draftsDB.getList().map {
            DraftModel(
                it.taskId,
                it.id,
                it.saveDate,
                Pair(it.latitude, it.longitude),
                it.startTime,
            )
        }
    }

    suspend fun getAnswersDraftList(
        draftId: Int,
    ): List<AnswerDraftModel> {
        val answers = answersDB.getListByDraftTaskId(draftId).map {
            // For both multiple-choice types the stored text is the id list, so the plain value is
            // blanked and the ids go to options instead. Every other type keeps its text and gets
            // an empty options list.
            val value = if (it.type == "dropdown_multiple_choice" || it.type == "multiple_choice") {
                ""
            } else {
                it.value
            }

            val options = when (it.type) {
                "dropdown_multiple_choice", "multiple_choice" -> parseStringToOptionsIds(it.value)
                else -> emptyList()
            }

            AnswerDraftModel(
                it.id,
                it.draftTaskId,
                it.answerId,
                value,
                options,
                it.comment,
            )
        }

        return answers
    }

    suspend fun saveDraft(
        draftId: Int?,
        taskId: Int,
        taskTitle: String,
        date: Long,
        latitude: Double,
        longitude: Double,
        startTime: Long,
    ) {
        // A null draftId means no draft exists yet, so a new row is inserted; otherwise the
        // existing row is overwritten with the new values.
        if (draftId != null) {
            draftsDB.updateDraft(
                draftId,
                taskId,
                taskTitle,
                date,
                latitude,
                longitude,
                startTime,
            )
        } else {
            draftsDB.addObject(
                TaskDraftTable(
                    taskId,
                    taskTitle,
                    date,
                    latitude,
                    longitude,
                    startTime,
                )
            )
        }
    }

    suspend fun saveField(
        draftId: Int,
        answerId: Int,
        type: String,
        value: String,
        options: List<Int>,
        comment: String,
    ) {
        // Any non-empty option list is stored as ids joined by commas, e.g. [3, 7] becomes "3,7",
        // and value is then ignored; with no options the raw value is stored.
        val fieldValue = if (options.isNotEmpty()) {
            parseOptionsIdsToString(options)
        } else {
            value
        }

        answersDB.updateFieldValue(
            draftId,
            answerId,
            type,
            fieldValue,
            comment,
        )
    }

    private fun parseOptionsIdsToString(options: List<Int>): String {
        return options.joinToString(",")
    }

    private fun parseStringToOptionsIds(value: String): List<Int> {
        // Reverses parseOptionsIdsToString, so "3,7" gives [3, 7] and an empty string none. A
        // non-numeric part throws NumberFormatException.
        return if (value.isEmpty()) emptyList() else value.split(",").map { it.toInt() }
    }

    suspend fun deleteDraft(draftId: Int) {
        val drafts = draftsDB.getDraftById(draftId)
        // Draft rows go first, then every answer row whose draft task id column equals draftId.
        draftsDB.deleteListObjects(drafts)
        answersDB.deleteListByIds(listOf(draftId), TaskAnswerDraftTable.COLUMN_DRAFT_TASK_ID)
    }

    suspend fun deleteDraftAnswer(draftId: Int, answerId: Int) {
        // Rows are deleted only when the lookup finds some; an empty result does nothing.
        answersDB.getAnswerById(draftId, answerId).takeIf { it.isNotEmpty() }?.let {
            answersDB.deleteListObjects(it)
        }
    }

    suspend fun deleteOldDraft() {
        // The cutoff is now minus 7 days, and the 1000L literal keeps the product in Long, so
        // 604,800,000 ms is subtracted. The ids returned for the removed drafts then drive
        // deletion of their answers.
        val minusWeek = System.currentTimeMillis() - (DAYS_FOR_STORE * 24 * 60 * 60 * 1000L)
        val ids = draftsDB.deleteBefore(minusWeek)
        answersDB.deleteListByIds(ids, TaskAnswerDraftTable.COLUMN_DRAFT_TASK_ID)
    }

    fun deleteAllDrafts() {
        // Unlike the other public methods this does not suspend, and it clears both tables
        // outright.
        draftsDB.deleteAll()
        answersDB.deleteAll()
    }
}
