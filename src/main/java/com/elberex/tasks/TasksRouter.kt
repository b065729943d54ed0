/*
 * Navigation for the tasks module. Each method either pushes a screen with its argument object
 * onto the host's stack or unwinds the stack. The companion's builders return Commands that push a
 * screen when run later. host comes from BaseRouter and is set by Screen.create, so these methods
 * need an attached router. The barcode scan goes through the activity result registry instead of
 * the stack.
 */
package com.elberex.tasks

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.elberex.commonresources.data.api.Image
import com.elberex.core.data.ComponentData
import com.elberex.core.providers.filter.FilterController
import com.elberex.core.screens.BaseRouter
import com.elberex.core.screens.Command
import com.elberex.tasks.data.api.response.TaskDto
import com.elberex.tasks.screens.about.TaskAboutArguments
import com.elberex.tasks.screens.about.TaskAboutScreen
import com.elberex.tasks.screens.complete.TaskCompleteArguments
import com.elberex.tasks.screens.complete.TaskCompleteScreen
import com.elberex.tasks.screens.filter.TasksFilterScreen
import com.elberex.tasks.screens.improvement.TasksImprovementArguments
import com.elberex.tasks.screens.improvement.TasksImprovementScreen
import com.elberex.tasks.screens.process.TasksProcessArguments
import com.elberex.tasks.screens.process.TasksProcessScreen
import com.elberex.tasks.screens.process.dropdown_list.DropDownListArguments
import com.elberex.tasks.screens.process.dropdown_list.DropDownListScreen
import com.elberex.tasks.screens.tasks.TasksArguments
import com.elberex.tasks.screens.tasks.TasksScreen
import javax.inject.Inject

class TasksRouter @Inject constructor() : BaseRouter() {

    companion object {
        /**
         * The intent action and result extra that an external barcode scanner app answers to.
         */
        private const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
        private const val SCAN_RESULT = "SCAN_RESULT"

        /**
         * These builders need no router instance, because the Command receives the target to push
         * on.
         */
        fun navigateToTaskAboutScreen(image: Image?, description: String) =
            Command { it.push(TaskAboutScreen(), TaskAboutArguments(image, description)) }

        fun navigateToTasksImprovementScreen() =
            Command { it.push(TasksImprovementScreen(), TasksImprovementArguments()) }
    }

    fun startTaskProcessScreen(id: Int, attemptId: Int? = null) {
        host.push(TasksProcessScreen(), TasksProcessArguments(id, attemptId))
    }

    fun startTaskCompleteScreen(id: Int, task: TaskDto) {
        host.push(TaskCompleteScreen(), TaskCompleteArguments(id, task))
    }

    /** The options of field [fieldId]; the dropdown screen marks the choice on these items. */
    fun startDropdownScreen(@Suppress("UNUSED_PARAMETER") fieldId: Int, items: List<ComponentData>) {
        host.push(DropDownListScreen(), DropDownListArguments(items))
    }

    fun startFilterScreen(filterController: FilterController<ComponentData>) {
        // The filter controller itself is the argument, so the filter screen writes the choice
        // straight into it.
        host.push(TasksFilterScreen(), filterController)
    }

    /** Opens a barcode scanner app; the scanned text is handed to [callback] when it returns one. */
    fun startBarcodeScanScreen(callback: (String) -> Unit) {
        val registry = host.activity.activityResultRegistry
        // lateinit lets the result callback refer to its own launcher, so it can unregister
        // itself.
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = registry.register("tasks_barcode_scan", ActivityResultContracts.StartActivityForResult()) { result ->
            launcher.unregister()
            // A cancelled scan, or a result without the extra, never calls callback.
            if (result.resultCode == Activity.RESULT_OK) result.data?.getStringExtra(SCAN_RESULT)?.let(callback)
        }
        try {
            launcher.launch(Intent(SCAN_ACTION))
        } catch (e: ActivityNotFoundException) {
            // When no app handles the action, the launcher is unregistered at once so the key
            // stays free, and a toast tells the user.
            launcher.unregister()
            Toast.makeText(host.activity, R.string.tasks_no_scanner_app_text, Toast.LENGTH_LONG).show()
        }
    }

    /** Shows the tasks list: the stack's root for null, else a new list with [arguments]. */
    fun handleArguments(arguments: TasksArguments?) {
        // Null keeps the existing root list; any arguments replace the root with a new list that
        // shows them.
        if (arguments == null) host.backToRoot() else host.replaceRoot(TasksScreen(), arguments)
    }

    fun backToMainScreen() {
        host.backToRoot()
    }
}
