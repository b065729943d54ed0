/*
 * Exercises the verification group picker, opened through MainActivity with a root id, against the
 * sample stub data. The tests cover page loading as the list scrolls, the two-character search
 * rule, pull-to-refresh, returning the chosen group, and the handling of error responses. The
 * short h400dp screen keeps later rows off screen, so scrolling is what triggers the second page.
 * Outcomes are read from the finishing activity's result intent through result().
 */
package com.elberex.authorization.screens.verification.info.group

import android.app.Activity
import android.content.Intent
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.elberex.app.AppHarness
import com.elberex.app.MainActivity
import com.elberex.app.StubServerRule
import com.elberex.authorization.AuthRouter
import com.elberex.core.R
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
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
@Config(qualifiers = "w411dp-h400dp")
class SelectVerificationGroupTest {

    @get:Rule
    val stub = StubServerRule()

    private fun launch(rootId: Int) = AppHarness.launch(
        Intent().putExtra(MainActivity.EXTRA_SCREEN, "verification_group").putExtra(MainActivity.EXTRA_ROOT_ID, rootId)
    )

    private fun shown(activity: MainActivity) = AppHarness.texts(activity.window.decorView)

    /**
     * Keeps only group requests and takes the text between "page=" and the next "&". For example,
     * "...page=2&..." gives "2". If "page=" is missing, substringAfter returns the whole request.
     */
    private fun pages() = stub.server.requests.filter { it.startsWith("GET /verification/groups") }
        .map { it.substringAfter("page=").substringBefore('&') }

    private fun search(activity: MainActivity, query: String): List<String> {
        activity.findViewById<SearchView>(R.id.verification_group_search).setQuery(query, false)
        AppHarness.settle(activity)
        // Drops the texts above the results: the title, plus the typed query when there is one.
        // Blank TextViews are skipped by texts, so an empty query adds nothing.
        return shown(activity).drop(if (query.isEmpty()) 1 else 2)
    }

    /** The activity's result: (rootId, groupId or null, groupName or null). */
    private fun result(activity: MainActivity): Triple<Int, Int?, String?> {
        // The picker must finish with RESULT_OK. A missing group id reads as -1 and is mapped to
        // null.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = shadowOf(activity).resultIntent
        return Triple(
            data.getIntExtra(AuthRouter.EXTRA_ROOT_ID, 0),
            data.getIntExtra(AuthRouter.EXTRA_GROUP_ID, -1).takeIf { it != -1 },
            data.getStringExtra(AuthRouter.EXTRA_GROUP_NAME)
        )
    }

    @Test
    fun groupsUnderTheRootLoadPageByPageAsTheListScrolls() {
        val activity = launch(100)
        // launch has already settled, and so far only page 1 has been requested.
        assertEquals(listOf("1"), pages())
        assertEquals(listOf("Choose a group", "North", "South", "East"), shown(activity).take(4))
        val list = activity.findViewById<RecyclerView>(R.id.verification_group_list)
        // Two 2000 px scrolls, each followed by settle, reach the end of the list so that page 2
        // is requested.
        repeat(2) {
            list.scrollBy(0, 2000)
            AppHarness.settle(activity)
        }
        assertEquals(listOf("1", "2"), pages())
        // Select is the last shown text, below the last group of page 2.
        assertEquals(listOf("Central", "North-East", "South-West", "Select"), shown(activity).takeLast(4))
    }

    @Test
    fun searchShowsTheHintUnderTwoCharactersElseResultsOrTheEmptyState() {
        val activity = launch(100)
        // One character shows only the hint. "no" matches both North rows, "xyz" shows the empty
        // state, and clearing the query restores the full list.
        assertEquals(listOf("Type at least 2 characters to search"), search(activity, "n"))
        assertEquals(listOf("North", "North-East", "Select"), search(activity, "no"))
        assertEquals(listOf("Nothing found"), search(activity, "xyz"))
        assertEquals(listOf("North", "South", "East"), search(activity, "").take(3))
    }

    @Test
    fun pullToRefreshReloadsTheGroupsFromTheFirstPage() {
        val activity = launch(100)
        val refresh = activity.findViewById<SwipyRefreshLayout>(R.id.verification_group_refresh)
        val before = shown(activity)
        AppHarness.pull(activity, refresh)
        // The pull asks for page 1 again rather than page 2, and the shown rows are unchanged.
        assertEquals(listOf("1", "1"), pages())
        assertFalse(refresh.isRefreshing)
        assertEquals(before, shown(activity))
    }

    @Test
    fun theChosenGroupIsReturnedBySelect() {
        val activity = launch(100)
        AppHarness.click(activity.window.decorView, "South")
        AppHarness.click(activity.window.decorView, "Select")
        // Clicking South selects it, and Select returns root 100 with South's id 102 and its name.
        assertEquals(Triple(100, 102, "South"), result(activity))
    }

    @Test
    fun errorCodes() {
        // 4014: no choice needed, the root comes back alone.
        assertEquals(Triple(200, null, null), result(launch(200)))

        // 4015: the root is selected and listed alone.
        val leaf = launch(300)
        // The only row stands for the root itself. Select then returns the root id as the group
        // id, with no name.
        assertEquals(listOf("Choose a group", "The whole group (it has no sub-groups)", "Select"), shown(leaf))
        AppHarness.click(leaf.window.decorView, "Select")
        assertEquals(Triple(300, 300, null), result(leaf))

        // Any other code: its message.
        assertEquals(listOf("Choose a group", "No connection. Check the network and pull to refresh."), shown(launch(999)))
        // An unknown root shows the network state in the list, while the toast carries the
        // server's message.
        assertEquals("Group not found", ShadowToast.getTextOfLatestToast())

        // A failure with no code: the network message.
        stub.server.stop()
        // The activity from this launch is not kept; only the latest toast is checked.
        launch(100)
        assertEquals("No internet connection. Check the network and try again.", ShadowToast.getTextOfLatestToast())
    }
}
