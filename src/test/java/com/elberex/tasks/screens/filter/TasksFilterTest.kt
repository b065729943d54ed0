/*
 * Drives the task list's toolbar filter against the stub server. Choosing a category and applying
 * narrows the list and replaces the Filter menu item with Clear filter, and clearing brings every
 * category back. A second test counts the "action_filter_from_task_list" messages logged under the
 * TasksAnalytics tag as reloads. It checks that only applying a changed filter adds one, while an
 * unchanged apply, clearing, or coming back from a task adds none.
 */
package com.elberex.tasks.screens.filter

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import com.elberex.app.AppHarness
import com.elberex.app.MainActivity
import com.elberex.app.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class TasksFilterTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun chosenCategoriesAreShownUntilTheFilterIsCleared() {
        val activity = AppHarness.launch()
        val root = activity.window.decorView
        // Before filtering, headers and tasks from more than one category are visible.
        assertTrue(AppHarness.texts(root).containsAll(listOf("Store visits", "Store visit report", "Surveys")))

        menu(activity, "Filter")
        AppHarness.settle(activity)
        // The filter screen lists its title, the three categories in order, then Apply.
        assertEquals(listOf("Categories", "Store visits", "Surveys", "Photo reports", "Apply"), AppHarness.texts(root))
        AppHarness.click(root, "Surveys")
        AppHarness.click(root, "Apply")
        AppHarness.settle(activity)
        val filtered = AppHarness.texts(root)
        assertTrue(filtered.containsAll(listOf("Clear filter", "Surveys", "Delivery schedule", "Weekly quiz", "Competitor prices")))
        // No header or task from the categories that were not chosen may remain after applying
        // Surveys.
        assertFalse(filtered.any { it in listOf("Store visits", "Store visit report", "Photo reports") })

        menu(activity, "Clear filter")
        AppHarness.settle(activity)
        val cleared = AppHarness.texts(root)
        assertTrue(cleared.containsAll(listOf("Store visits", "Store visit report", "Surveys")))
        assertFalse("Clear filter" in cleared)
    }

    @Test
    fun returnsWithoutAChangedFilterDoNotReload() {
        val activity = AppHarness.launch()
        val root = activity.window.decorView
        // Counts across the whole test, so each assertion below compares against the running
        // total.
        fun reloads() = ShadowLog.getLogsForTag("TasksAnalytics").count { it.msg == "action_filter_from_task_list" }

        menu(activity, "Filter")
        AppHarness.settle(activity)
        // Applying with no category chosen changes nothing and must log no reload.
        AppHarness.click(root, "Apply")
        AppHarness.settle(activity)
        assertEquals(0, reloads())

        menu(activity, "Filter")
        AppHarness.settle(activity)
        AppHarness.click(root, "Surveys")
        AppHarness.click(root, "Apply")
        AppHarness.settle(activity)
        assertEquals(1, reloads())

        // Opening a task and going back keeps the Surveys filter. Reopening the filter and
        // applying it unchanged then leaves the count at 1.
        AppHarness.click(root, "Delivery schedule")
        AppHarness.settle(activity)
        activity.onBackPressedDispatcher.onBackPressed()
        AppHarness.settle(activity)
        menu(activity, "Filter")
        AppHarness.settle(activity)
        AppHarness.click(root, "Apply")
        AppHarness.settle(activity)
        assertEquals(1, reloads())
        assertTrue(AppHarness.texts(root).containsAll(listOf("Clear filter", "Delivery schedule")))

        // Clearing, then opening and leaving a task, adds no entry either, so the count stays at
        // 1.
        menu(activity, "Clear filter")
        AppHarness.settle(activity)
        AppHarness.click(root, "Store visit report")
        AppHarness.settle(activity)
        activity.onBackPressedDispatcher.onBackPressed()
        AppHarness.settle(activity)
        assertEquals(1, reloads())
    }

    /**
     * Triggers the menu item with this exact title on the visible toolbar, as a tap would. The
     * call to first throws when no item has that title.
     */
    private fun menu(activity: MainActivity, title: String) {
        val toolbar = AppHarness.find(activity.window.decorView) { it is Toolbar && it.isShown } as Toolbar
        val menu = toolbar.menu as MenuBuilder
        menu.performItemAction((0 until menu.size()).map(menu::getItem).first { it.title == title }, 0)
    }
}
