/*
 * Checks the tasks list screen against the rule's server with its default data. The tests cover
 * category grouping with the New badge, points and draft lines, the improvement count, and which
 * task pages are requested as the list scrolls. They also cover the request order of a
 * pull-to-refresh, offline clicks, data that changes while a task is open, and failed loads.
 */
package com.elberex.tasks.screens.tasks

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elberex.app.AppHarness
import com.elberex.app.MainActivity
import com.elberex.app.StubServerRule
import com.elberex.core.app.BaseApp
import com.elberex.stubs.StubServer
import com.elberex.tasks.R
import com.elberex.tasks.data.repository.TaskDraftRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TasksListTest {

    @get:Rule
    val stub = StubServerRule()

    private fun shown(activity: MainActivity) = AppHarness.texts(activity.window.decorView)

    /**
     * The badge is looked up in the title's parent. The !! throws when the title is not shown.
     */
    private fun newBadgeShown(activity: MainActivity, title: String): Boolean =
        (AppHarness.find(activity.window.decorView) { it is TextView && it.isShown && it.text.toString() == title }!!.parent as View)
            .findViewById<View>(R.id.status).isShown

    private fun pull(activity: MainActivity) = AppHarness.pull(activity, activity.findViewById(R.id.list_refresh))

    /**
     * Gives the query text after "page=" for each task-list request, e.g. "GET /tasks?page=2"
     * gives "2".
     */
    private fun taskPages(): List<String> =
        stub.server.requests.filter { it.startsWith("GET /tasks?") }.map { it.substringAfter("page=") }

    @Test
    @Config(qualifiers = "w411dp-h2600dp")
    fun tasksAreGroupedUnderCategoriesWithNewBadgeMaxPointsAndContinueLine() {
        runBlocking {
            // A draft saved for task 2 before launch is what adds the "Continue where you left
            // off" line under Customer contact.
            BaseApp.getApplication().assembly.getInstance(TaskDraftRepository::class.java)
                .saveDraft(null, 2, "Customer contact", System.currentTimeMillis(), 0.0, 0.0, 0L)
        }
        // The first two texts are the toolbar title and the improvement count, as the next test
        // shows.
        val texts = shown(AppHarness.launch()).drop(2)
        // Rows within a category follow the pages' arrival, so each category's rows are compared as a group.
        val expected =
            listOf(
                "Store visits", "New", "Store visit report", "Visit the store and report what you saw.",
                "New", "Customer contact", "Continue where you left off", "Promo feedback", "One answer per person.",
                "New", "Opening hours check", "Check the opening hours sign.",
                "3 points", "Display report", "Photo of the promo display.",
                "Surveys", "Delivery schedule", "When do deliveries come?", "Product survey",
                "Which products do customers ask for?", "10 points", "Weekly quiz", "One question, 10 points.",
                "Competitor prices", "Prices at the nearest competitor.",
                "Photo reports", "New", "Shelf photo", "Take a photo of the shelf on site.", "Price list upload",
                "Upload the store's price list (PDF).", "Staff badge photo", "A photo of your badge.",
                "5 points", "Safety checklist", "Mark what is in place. Up to 5 points."
            )
        assertEquals(grouped(expected).toList(), grouped(texts).toList())
        // Grouping sorts rows, so these two checks pin the order that matters: the draft line
        // directly after its title, and the points line directly before its task.
        assertEquals(texts.indexOf("Customer contact") + 1, texts.indexOf("Continue where you left off"))
        assertEquals(texts.indexOf("Display report") - 1, texts.indexOf("3 points"))
    }

    /**
     * Texts before the first header fall under the "" key. Each group is sorted so arrival order
     * within a category is ignored, while the LinkedHashMap keeps category order and toList()
     * still compares it.
     */
    private fun grouped(texts: List<String>): Map<String, List<String>> {
        val headers = setOf("Store visits", "Surveys", "Photo reports")
        val groups = LinkedHashMap<String, MutableList<String>>()
        var header = ""
        texts.forEach { if (it in headers) header = it else groups.getOrPut(header) { ArrayList() } += it }
        return groups.mapValues { it.value.sorted() }
    }

    @Test
    fun theCountOfAnswersAwaitingImprovementIsShown() {
        assertEquals(listOf("Tasks", "1 answer needs improvement"), shown(AppHarness.launch()).take(2))
    }

    @Test
    @Config(qualifiers = "w411dp-h1100dp")
    fun nextPageLoadsWhenTheLastRowIsBoundUntilPagesCount() {
        // Page 1 is asked for twice (onRefresh, showed()); the answer to the first one changes nothing.
        val activity = AppHarness.launch()
        assertEquals(listOf("1", "1", "2"), taskPages())
        val recycler = activity.findViewById<RecyclerView>(R.id.list_recycler)
        // Each round scrolls to the current last row to request the next page. The last round
        // brings no further task request, as the final check shows four requests with page 3 as
        // the last.
        repeat(3) {
            recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
            AppHarness.settle(activity)
        }
        assertEquals("Safety checklist", shown(activity).dropLast(1).last())
        assertEquals(listOf("1", "1", "2", "3"), taskPages())
    }

    @Test
    fun pullToRefreshReloadsCategoriesThenTasks() {
        val activity = AppHarness.launch()
        val before = stub.server.requests.size
        pull(activity)
        // Both category pages are fetched before the first task page.
        assertEquals(
            listOf("GET /tasks/categories?page=1", "GET /tasks/categories?page=2", "GET /tasks?page=1"),
            stub.server.requests.drop(before).take(3)
        )
    }

    @Test
    fun clickOpensTheTaskOnlineClearingItsNewBadgeAndShowsTheNetworkErrorOffline() {
        val activity = AppHarness.launch()
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // A null active network makes the app treat itself as offline. The click then only toasts,
        // and the New badge stays.
        connectivity.setActiveNetworkInfo(null)
        AppHarness.click(activity.window.decorView, "Store visit report")
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertTrue(newBadgeShown(activity, "Store visit report"))

        connectivity.setActiveNetworkInfo(network)
        AppHarness.click(activity.window.decorView, "Store visit report")
        AppHarness.settle(activity)
        shown(activity).let { assertTrue("Store visit report" in it && "Store visits" !in it) }
        activity.onBackPressedDispatcher.onBackPressed()
        AppHarness.settle(activity)
        // Opening the task online cleared its New badge, while another new task keeps its own.
        assertFalse(newBadgeShown(activity, "Store visit report"))
        assertTrue(newBadgeShown(activity, "Customer contact"))
    }

    @Test
    fun aChangedTotalCountDropsStaleCategoryListsAndTasksOfUnknownCategoriesAreLeftOut() {
        val activity = AppHarness.launch()
        AppHarness.click(activity.window.decorView, "Store visit report")
        AppHarness.settle(activity)
        stub.server.stop()
        // The data is swapped while the task screen is open, so the list reloads from
        // tasks-changed.json on the way back.
        stub.server = StubServer(File("src/test/resources/tasks-changed.json")).apply { start() }
        activity.onBackPressedDispatcher.onBackPressed()
        AppHarness.settle(activity)
        assertEquals(listOf("Tasks", "Store visits", "Fresh task", "Just added."), shown(activity))
    }

    @Test
    fun aFailedLoadShowsItsMessage() {
        val activity = AppHarness.launch()
        // No server is started again, so every later request fails.
        stub.server.stop()
        // a later page that fails keeps the rows already shown
        val recycler = activity.findViewById<RecyclerView>(R.id.list_recycler)
        recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
        AppHarness.settle(activity)
        assertEquals("No internet connection. Check the network and try again.", ShadowToast.getTextOfLatestToast())
        assertTrue(shown(activity).size > 3 && "No tasks here yet" !in shown(activity))
        ShadowToast.reset()
        // After scrolling back up, a failing pull-to-refresh leaves the empty-list text, unlike
        // the failed later page above.
        recycler.scrollToPosition(0)
        AppHarness.settle(activity)
        pull(activity)
        assertEquals("No internet connection. Check the network and try again.", ShadowToast.getTextOfLatestToast())
        assertTrue("No tasks here yet" in shown(activity))
    }
}
