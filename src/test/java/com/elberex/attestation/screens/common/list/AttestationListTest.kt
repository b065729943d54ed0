/*
 * Checks the attestation materials list, launched through MainActivity against the sample stub
 * data. The tests cover the skeleton loading state, pull-to-refresh, and recovery after a failed
 * load. StubServerRule gives each test a fresh server, so request counts start at zero. materials
 * is the full list of shown texts, beginning with the "Attestation" heading.
 */
package com.elberex.attestation.screens.common.list

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import com.elberex.app.AppHarness
import com.elberex.app.MainActivity
import com.elberex.app.StubServerRule
import com.elberex.attestation.R
import com.elberex.commonresources.views.EmptyFrameView
import com.elberex.stubs.StubServer
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AttestationListTest {

    @get:Rule
    val stub = StubServerRule()

    private val intent = Intent().putExtra(MainActivity.EXTRA_SCREEN, "attestation")
    private val materials = listOf(
        "Attestation", "Getting started", "How tasks work", "A short course", "Photo rules", "What a good photo is",
        "Certification", "Merchandising test", "20 questions", "Safety test", "10 questions"
    )

    private fun shown(activity: MainActivity) = AppHarness.texts(activity.window.decorView)

    /**
     * Counts only exact "GET /attestation/materials" entries, so a request with a query string
     * would not be counted.
     */
    private fun materialRequests() = stub.server.requests.count { it == "GET /attestation/materials" }

    @Test
    fun skeletonRowsWhileLoadingThenMaterialsUnderGroupHeaders() {
        // create() runs no posted work, so the load can't have ended yet.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // Only create() has run, so the activity has not started and the load has not delivered
        // anything yet.
        val activity = controller.get()
        val empty = activity.findViewById<EmptyFrameView>(R.id.empty_view)
        assertEquals(EmptyFrameView.State.Loading, empty.state)
        // A skeleton row is recognized by its solid background in the skeleton_row color, anywhere
        // under the empty view.
        assertNotNull(AppHarness.find(empty) { (it.background as? ColorDrawable)?.color == activity.getColor(R.color.skeleton_row) })

        // Completing the lifecycle and settling lets the load finish, which switches the empty
        // view to the List state.
        controller.start().resume().visible()
        AppHarness.settle(activity)
        assertEquals(EmptyFrameView.State.List, empty.state)
        assertEquals(materials, shown(activity))
    }

    @Test
    fun pullToRefreshReloadsAndStopsTheSpinner() {
        val activity = AppHarness.launch(intent)
        val refresh = activity.findViewById<SwipyRefreshLayout>(R.id.list_refresh)
        // launch settles once, so exactly one load happened before the pull.
        assertEquals(1, materialRequests())
        AppHarness.pull(activity, refresh)
        assertEquals(2, materialRequests())
        // The spinner must stop once the reload ends.
        assertFalse(refresh.isRefreshing)
        assertEquals(materials, shown(activity))
    }

    @Test
    fun aFailedLoadShowsTheNetworkStateUntilARefreshLoads() {
        val activity = AppHarness.launch(intent)
        val refresh = activity.findViewById<SwipyRefreshLayout>(R.id.list_refresh)
        // With the server down, the refresh fails and leaves only the heading and the network
        // message.
        stub.server.stop()
        AppHarness.pull(activity, refresh)
        assertEquals(listOf("Attestation", "No connection. Check the network and pull to refresh."), shown(activity))
        assertFalse(refresh.isRefreshing)

        // The rule's after() stops whatever server the field holds at that point, so this
        // replacement is the one shut down when the test ends.
        stub.server = StubServer(File("stubs/data/sample.json")).apply { start() }
        AppHarness.pull(activity, refresh)
        assertEquals(materials, shown(activity))
    }
}
