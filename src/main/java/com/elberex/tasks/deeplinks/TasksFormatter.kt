/*
 * Web links for items of the tasks module, with the tab names they use kept as constants.
 */
package com.elberex.tasks.deeplinks

import com.elberex.core.app.BaseApp
import com.elberex.tasks.R

class TasksFormatterArguments(val moduleId: Int, val tab: String, val id: Int)

object WebUrlConsts {
    object Tab {
        const val TASKS = "tasks"
    }
}

/** Builds the web link of a module item: `<web_base_url>/<moduleId>/<tab>/<id>`. */
class TasksFormatter {
    fun formatWebUrl(arguments: TasksFormatterArguments): String {
        // Trailing slashes are trimmed so the joined link has single slashes; e.g. base "b/" with
        // 3, tasks and 7 gives "b/3/tasks/7".
        val base = BaseApp.getApplication().getString(R.string.web_base_url).trimEnd('/')
        return "$base/${arguments.moduleId}/${arguments.tab}/${arguments.id}"
    }
}
