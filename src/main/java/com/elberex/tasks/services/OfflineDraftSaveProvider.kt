package com.elberex.tasks.services

import android.content.Context
import com.elberex.core.app.BaseApp
import javax.inject.Inject
import javax.inject.Singleton

/** Remembers that a task draft was saved while offline, so the tasks list skips its next load error. */
@Singleton
class OfflineDraftSaveProvider @Inject constructor() {

    /**
     * A private preferences file of its own, so the flag outlives the process.
     */
    private val preferences = BaseApp.getApplication().getSharedPreferences("tasks_offline_draft", Context.MODE_PRIVATE)

    /**
     * False until it is first set.
     */
    fun isDraftSaved(): Boolean = preferences.getBoolean(KEY, false)

    fun setIsDraftSaved(isSaved: Boolean) {
        // apply() updates the in-memory value at once, so the next read sees it.
        preferences.edit().putBoolean(KEY, isSaved).apply()
    }

    private companion object {
        const val KEY = "is_draft_saved"
    }
}
