package com.elberex.app

import com.elberex.core.app.Assembly
import com.elberex.core.app.BaseApp
import com.elberex.tasks.data.repository.TaskDraftRepository
import com.elberex.tasks_api.TaskFeatureApi
import com.google.inject.Guice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class App : BaseApp(), TaskFeatureApi {

    override val draftRepository: TaskDraftRepository
        get() = assembly.getInstance(TaskDraftRepository::class.java)

    override fun onCreate() {
        super.onCreate()
        setAssembly(Assembly(Guice.createInjector(AppModule(this))))
        // Drafts older than TaskDraftRepository.DAYS_FOR_STORE days are dropped at each start.
        CoroutineScope(Dispatchers.IO).launch { draftRepository.deleteOldDraft() }
    }
}
