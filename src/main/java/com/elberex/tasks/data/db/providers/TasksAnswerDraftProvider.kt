/*
 * Reads and writes saved answers in the local ORMLite answer-draft table, where each row is found
 * by its draft id and answer id. updateFieldValue swaps any rows for a draft/answer pair for one
 * new row. The two getters run plain equality queries and return every matching row, or an empty
 * list when none match.
 */
package com.elberex.tasks.data.db.providers

import com.elberex.objectstore.DaoExtender
import com.elberex.tasks.TasksDaoProvider
import com.elberex.tasks.data.db.tables.TaskAnswerDraftTable
import java.sql.SQLException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TasksAnswerDraftProvider @Inject constructor(daoProvider: TasksDaoProvider)
    : DaoExtender<Int, TaskAnswerDraftTable>(daoProvider, TaskAnswerDraftTable::class.java) {

    fun getListByDraftTaskId(draftId: Int): List<TaskAnswerDraftTable> {

        return dao.queryBuilder()
            .apply {
                where()
                    .eq(TaskAnswerDraftTable.COLUMN_DRAFT_TASK_ID, draftId)
            }
            .query()
    }

    // Replaces the stored answer for the given draft and answer id
    @Throws(Exception::class)
    fun updateFieldValue(draftId: Int, answerId: Int, type: String, fieldValue: String, comment: String) {

        // callBatchTasks lets ORMLite run the delete and the insert as one batch. An exception
        // from either step leaves this method through the declared throws.
        getDao().callBatchTasks {
            getDao().deleteBuilder()
                .apply {
                    where()
                        .eq(TaskAnswerDraftTable.COLUMN_DRAFT_TASK_ID, draftId)
                        .and()
                        .eq(TaskAnswerDraftTable.COLUMN_ANSWER_ID, answerId)
                }
                .delete()


            // The new object keeps id 0, so with generatedId createOrUpdate inserts a fresh row
            // and the database assigns its id.
            getDao().createOrUpdate(
                TaskAnswerDraftTable(
                    draftId, answerId, type, fieldValue, comment
                )
            )
        }
    }

    /**
     * Returns a list rather than one row; after updateFieldValue it holds one entry for the pair,
     * or none.
     */
    @Throws(SQLException::class)
    fun getAnswerById(draftId: Int, answerId: Int): List<TaskAnswerDraftTable> {
        return dao.queryBuilder()
            .apply {
                where()
                    .eq(TaskAnswerDraftTable.COLUMN_DRAFT_TASK_ID, draftId)
                    .and()
                    .eq(TaskAnswerDraftTable.COLUMN_ANSWER_ID, answerId)
            }
            .query()
    }
}
