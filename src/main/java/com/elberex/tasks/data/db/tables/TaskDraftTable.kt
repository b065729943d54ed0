/*
 * OrmLite row for a draft's header, one row per saved task draft. OrmLite builds rows through the
 * no-argument constructor and fills in the annotated fields. The six-value constructor makes a new
 * row, and the seven-value one also sets an existing id. The column names are companion constants
 * so that queries can use them.
 */
package com.elberex.tasks.data.db.tables

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** Draft header of one task: when it was saved, where and when the task was started. */
@DatabaseTable
class TaskDraftTable() {

    /**
     * generatedId makes the database assign id on insert, so a new row holds 0 until then.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    var id: Int = 0

    @DatabaseField(columnName = COLUMN_TASK_ID)
    var taskId: Int = 0

    @DatabaseField(columnName = COLUMN_TASK_TITLE)
    var taskTitle: String = ""

    @DatabaseField(columnName = COLUMN_DATE)
    var saveDate: Long = 0

    @DatabaseField(columnName = COLUMN_LATITUDE)
    var latitude: Double = 0.0

    @DatabaseField(columnName = COLUMN_LONGITUDE)
    var longitude: Double = 0.0

    @DatabaseField(columnName = COLUMN_START_TIME)
    var startTime: Long = 0

    constructor(taskId: Int, taskTitle: String, saveDate: Long, latitude: Double, longitude: Double, startTime: Long) : this() {
        this.taskId = taskId
        this.taskTitle = taskTitle
        this.saveDate = saveDate
        this.latitude = latitude
        this.longitude = longitude
        this.startTime = startTime
    }

    constructor(id: Int, taskId: Int, taskTitle: String, saveDate: Long, latitude: Double, longitude: Double, startTime: Long) :
        this(taskId, taskTitle, saveDate, latitude, longitude, startTime) {
        this.id = id
    }

    companion object {
        const val COLUMN_ID = "id"
        const val COLUMN_TASK_ID = "task_id"
        const val COLUMN_TASK_TITLE = "task_title"
        const val COLUMN_DATE = "date"
        const val COLUMN_LATITUDE = "latitude"
        const val COLUMN_LONGITUDE = "longitude"
        const val COLUMN_START_TIME = "start_time"
    }
}
