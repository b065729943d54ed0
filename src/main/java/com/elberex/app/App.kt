/*
 * Builds the app's Guice assembly from AppModule and gives the tasks feature its draft repository
 * through TaskFeatureApi. On start it launches a background job that purges old drafts and then
 * deletes the files of each draft the purge removed.
 */
package com.elberex.app

import com.elberex.core.app.Assembly
import com.elberex.core.app.BaseApp
import com.elberex.tasks.data.repository.TaskDraftRepository
import com.elberex.tasks.providers.TaskDraftFileProvider
import com.elberex.tasks_api.TaskFeatureApi
import com.google.inject.Guice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class App : BaseApp(), TaskFeatureApi {

    override val draftRepository: TaskDraftRepository
        get() = assembly.getInstance(TaskDraftRepository::class.java)

    /** Drops the drafts older than TaskDraftRepository.DAYS_FOR_STORE days with their files; started by onCreate. */
    lateinit var draftsPurge: Job

    override fun onCreate() {
        super.onCreate()
        // The assembly must be set before the purge job starts, because draftRepository reads it.
        setAssembly(Assembly(Guice.createInjector(AppModule(this))))
        draftsPurge = CoroutineScope(Dispatchers.IO).launch {
            // Ids are read before and after deleteOldDraft, and files are deleted only for ids
            // missing afterwards. For example, ids {1,2,3} before and {3} after delete the files
            // of drafts 1 and 2.
            val drafts = draftRepository.getDraftsList().map { it.draftId }
            draftRepository.deleteOldDraft()
            val kept = draftRepository.getDraftsList().map { it.draftId }.toSet()
            val files = assembly.getInstance(TaskDraftFileProvider::class.java)
            (drafts - kept).forEach { files.deleteDraftAllFiles(it) }
        }
    }
}
