package com.elberex.tasks

import android.database.sqlite.SQLiteDatabase
import com.elberex.core.DatabaseVersions
import com.elberex.core.app.BaseApp
import com.elberex.tasks.data.db.tables.TaskAnswerDraftTable
import com.elberex.tasks.data.db.tables.TaskDraftTable
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import javax.inject.Inject
import javax.inject.Singleton

/** The tasks module's database: task drafts and their answers. */
@Singleton
class TasksDaoProvider @Inject constructor() :
    OrmLiteSqliteOpenHelper(BaseApp.getApplication(), "tasks.db", null, DatabaseVersions.Tasks) {

    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        TABLES.forEach { TableUtils.createTableIfNotExists(connectionSource, it) }
    }

    /** Drafts are a short-lived cache, so a new schema starts from empty tables. */
    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        TABLES.forEach { TableUtils.dropTable<Any, Any>(connectionSource, it as Class<Any>, true) }
        onCreate(database, connectionSource)
    }

    private companion object {
        val TABLES = listOf(TaskDraftTable::class.java, TaskAnswerDraftTable::class.java)
    }
}
