/*
 * SQLite helper for the tasks module's drafts, built on OrmLite and shared as a singleton.
 * onCreate makes both draft tables. When the schema version in DatabaseVersions rises, onUpgrade
 * drops both tables and recreates them, which loses every saved draft.
 */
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
        // createTableIfNotExists lets onUpgrade call this method again right after its drops.
        TableUtils.createTableIfNotExists(connectionSource, TaskDraftTable::class.java)
        TableUtils.createTableIfNotExists(connectionSource, TaskAnswerDraftTable::class.java)
    }

    /** Drafts are a short-lived cache, so a new schema starts from empty tables. */
    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        // The true flag ignores errors, so a table that is missing doesn't stop the upgrade.
        TableUtils.dropTable<TaskDraftTable, Int>(connectionSource, TaskDraftTable::class.java, true)
        TableUtils.dropTable<TaskAnswerDraftTable, Int>(connectionSource, TaskAnswerDraftTable::class.java, true)
        onCreate(database, connectionSource)
    }
}
