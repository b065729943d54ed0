/*
 * Maps one saved answer to a row of the ORMLite answer-draft table: a generated id, the owning
 * draft id, the answer id, the answer type, its value and a comment. ORMLite uses the no-argument
 * constructor when it reads rows. The five-argument constructor fills every column except id for
 * new rows.
 */
package com.elberex.tasks.data.db.tables

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable
class TaskAnswerDraftTable() {

    /**
     * Stays 0 until the database assigns an id on insert.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    var id: Int = 0

    @DatabaseField(columnName = COLUMN_ANSWER_TYPE)
    var type: String = ""

    @DatabaseField(columnName = COLUMN_VALUE)
    var value: String = ""

    @DatabaseField(columnName = COLUMN_COMMENT)
    var comment: String = ""

    @DatabaseField(columnName = COLUMN_DRAFT_TASK_ID)
    var draftTaskId: Int = 0

    @DatabaseField(columnName = COLUMN_ANSWER_ID)
    var answerId: Int = 0

    constructor(draftId: Int, answerId: Int, type: String, value: String, comment: String) : this() {
        this.draftTaskId = draftId
        this.answerId = answerId
        this.type = type
        this.value = value
        this.comment = comment
    }

    companion object {

        const val COLUMN_ID = "id"

        const val COLUMN_ANSWER_TYPE = "type"
        const val COLUMN_DRAFT_TASK_ID = "draft_task_id"
        const val COLUMN_ANSWER_ID = "answer_id"

        const val COLUMN_VALUE = "value"
        const val COLUMN_COMMENT = "comment"

        /**
         * Allowed values for the type column. The value column stores a String whatever the type.
         */
        const val TYPE_TEXT = "text"
        const val TYPE_NUMBER = "number"
        const val TYPE_PHONE = "phone"
        const val TYPE_EMAIL = "email"
        const val TYPE_DATE = "datetime"
        const val TYPE_MULTIPLE_CHOICE = "multiple_choice"
        const val TYPE_DROPDOWN_MULTIPLE_CHOICE = "dropdown_multiple_choice"
        const val TYPE_FILE = "file"
        const val TYPE_IMAGE = "image"
    }
}
