/*
 * Keeps task drafts in the local ORMLite draft table and looks them up by task id or by draft id.
 * updateDraft writes a whole row through createOrUpdate, so saving again under the same draft id
 * overwrites the stored values. deleteBefore prunes old drafts by save time in one batch and
 * returns the removed ids.
 */
package com.elberex.tasks.data.db.providers

import com.elberex.objectstore.DaoExtender
import com.elberex.tasks.TasksDaoProvider
import com.elberex.tasks.data.db.tables.TaskDraftTable
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TasksDraftProvider @Inject constructor(daoProvider: TasksDaoProvider) :
    DaoExtender<@JvmSuppressWildcards String, TaskDraftTable>(daoProvider, TaskDraftTable::class.java) {

    fun getListByTaskId(taskId: Int): List<TaskDraftTable> {

        return dao.queryBuilder()
            .apply {
                where()
                    .eq(TaskDraftTable.COLUMN_TASK_ID, taskId)
            }
            .query()
    }

    /**
     * Returns every row whose id column equals draftId, or an empty list when the draft is absent.
     */
    fun getDraftById(draftId: @JvmSuppressWildcards Int): List<TaskDraftTable> {

        return dao.queryBuilder()
            .apply {
                where()
                    .eq(TaskDraftTable.COLUMN_ID, draftId)
            }
            .query()
    }

    /**
     * createOrUpdate updates the row whose id is draftId and inserts a new one when there is none.
     */
    fun updateDraft(draftId: Int, taskId: Int, taskTitle: String, saveTime: Long, latitude: Double, longitude: Double, startTime: Long) {
        getDao().createOrUpdate(
            TaskDraftTable(draftId, taskId, taskTitle, saveTime, latitude, longitude, startTime)
        )
    }

    // Deletes drafts saved at or before the given time and returns their ids
    fun deleteBefore(deleteBefore: Long): List<Int> {

        // The query and the delete share one callBatchTasks block, whose result is the list of
        // ids.
        return getDao().callBatchTasks {
            getDao().queryBuilder()
                .apply {
                    // Only the id column is fetched, since the rows serve just to collect ids.
                    this.selectColumns(TaskDraftTable.COLUMN_ID)
                    // le includes the cutoff: with deleteBefore 1000, drafts dated 999 and 1000
                    // are removed and one dated 1001 stays.
                    this.where()
                        .le(TaskDraftTable.COLUMN_DATE, deleteBefore)
                }
                .query()
                .map { it.id }
                .also { idsList ->
                    getDao().deleteBuilder()
                        .apply {
                            // The delete targets the ids just read, not the date condition again,
                            // so the returned list names exactly the rows it aimed at.
                            this.where()
                                .`in`(TaskDraftTable.COLUMN_ID, idsList)
                        }
                        .delete()
                }
        }
    }

}
