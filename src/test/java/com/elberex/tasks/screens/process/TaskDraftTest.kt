/*
 * Runs the task screen against a stub server loaded from tasks-drafts.json and reads drafts back
 * through TaskDraftRepository. The tests cover several rules: every changed field is stored as it
 * changes, Continue refills the form, and Start again discards the draft with its files. Leaving
 * asks about keeping input only when there is some, sending offline keeps the draft, and drafts
 * older than seven days go when the app starts. The helpers share the activity held in a and call
 * settle after each action, so later reads see its outcome.
 */
package com.elberex.tasks.screens.process

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elberex.app.App
import com.elberex.app.AppHarness
import com.elberex.app.MainActivity
import com.elberex.app.StubServerRule
import com.elberex.core.app.BaseApp
import com.elberex.core.data.IdComponent
import com.elberex.core.data.IsFileComponent
import com.elberex.core.data.components.ComponentAdapter
import com.elberex.tasks.R
import com.elberex.tasks.data.repository.TaskDraftRepository
import com.elberex.tasks.services.OfflineDraftSaveProvider
import com.google.gson.JsonParser
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Drafts of the task screen and the dropdown screen, on a form holding one field of each kind. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h1800dp")
class TaskDraftTest {
    /**
     * In these tests, the Form, Timed and Pick tasks have ids 1, 2 and 3.
     */
    @get:Rule val stub = StubServerRule("src/test/resources/tasks-drafts.json")

    private lateinit var a: MainActivity
    private val root get() = a.window.decorView
    /**
     * Looked up from the application's assembly each time it is read.
     */
    private val repo get() = BaseApp.getApplication().assembly.getInstance(TaskDraftRepository::class.java)
    private val network get() = shadowOf(a.getSystemService(ConnectivityManager::class.java))

    private fun settle() = AppHarness.settle(a)
    private fun click(text: String) = AppHarness.click(root, text).also { settle() }
    private fun texts() = AppHarness.texts(root)
    private fun back() = a.onBackPressedDispatcher.onBackPressed().also { settle() }
    private fun arrow() = shown { it is ImageButton && it.parent is Toolbar }!!.performClick().also { settle() }
    private fun answer(button: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick().also { settle() }
    private fun draft(task: Int) = runBlocking { repo.getDraft(task) }
    /**
     * Draft answers keyed by answerId. The !! fails the test when the task has no draft.
     */
    private fun fields(task: Int) = runBlocking { repo.getAnswersDraftList(draft(task)!!.draftId) }.associateBy { it.answerId }
    private fun shown(test: (View) -> Boolean) = AppHarness.find(root) { it.isShown && test(it) }

    /**
     * Climbs from the visible text with this label up to the view directly inside the
     * RecyclerView, which is the whole field row. The !! fails when no visible view shows that
     * text.
     */
    private fun row(label: String): View {
        var view = shown { it is TextView && it.text.toString() == label }!!
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    private fun edit(label: String) = AppHarness.find(row(label)) { it is EditText } as EditText

    /**
     * Takes focus before setting the text and drops it afterwards, as a user's edit would.
     */
    private fun type(label: String, text: String) = edit(label).run { requestFocus(); setText(text); clearFocus(); settle() }

    /**
     * Writes a small file to the cache, taps Scan, and answers the picker the app started with
     * that file's URI. It returns the file so its length can be compared later.
     */
    private fun pickFile(name: String): File {
        val file = File(a.cacheDir, name).apply { writeText("%PDF-1.4 price list") }
        click("Scan")
        val picker = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        return file
    }

    @Test
    fun draftKeepsEachChangedFieldAndContinueFillsThemBackWhileStartAgainDropsIt() {
        a = AppHarness.launch()
        click("Form")
        val first = draft(1)!!
        type("Note", "back door")
        click("Milk")
        type("Missing", "no oat milk")
        click("Choose")
        click("Fig")
        // While the dropdown screen is still open without Done, field 13 has no draft entry yet.
        assertNull(fields(1)[13])
        click("Done")
        val file = pickFile("prices.pdf")
        val saved = fields(1)
        assertEquals("back door", saved.getValue(11).value)
        assertEquals(listOf(121), saved.getValue(12).options)
        assertEquals("no oat milk", saved.getValue(12).comment)
        assertEquals(listOf(133), saved.getValue(13).options)
        // The picked file is stored as a copy under draft_files/<draftId>/14, not at its cache
        // path.
        assertTrue(saved.getValue(14).value.endsWith("/draft_files/${first.draftId}/14/prices.pdf"))
        back()
        // On leaving, the positive answer keeps the draft.
        answer(BUTTON_POSITIVE)

        click("Form")
        // Opening a task that has a draft asks first, and the positive answer continues with the
        // stored answers.
        answer(BUTTON_POSITIVE)
        assertEquals("back door", edit("Note").text.toString())
        assertTrue((shown { it is CheckBox && it.text == "Milk" } as CheckBox).isChecked)
        assertEquals("no oat milk", edit("Missing").text.toString())
        assertTrue(texts().containsAll(listOf("Fig", "prices.pdf")))
        val fileField = ((shown { it is RecyclerView } as RecyclerView).adapter as ComponentAdapter).items.first { it.get<IdComponent>()?.id == 14 }
        // The refilled file field reports the copy's size, which equals the original file's
        // length.
        assertEquals(file.length(), fileField.get<IsFileComponent>()!!.size)
        click("Scan")
        // Remove in the file's dialog deletes its draft entry at once.
        AppHarness.click(ShadowDialog.getLatestDialog().window!!.decorView, "Remove")
        settle()
        assertNull(fields(1)[14])
        back()
        answer(BUTTON_POSITIVE)

        click("Form")
        // The negative answer starts again: the old draft folder is gone, a draft with a new id
        // has no answers, and the note no longer shows.
        answer(BUTTON_NEGATIVE)
        assertFalse(File(a.filesDir, "draft_files/${first.draftId}").exists())
        assertNotEquals(first.draftId, draft(1)!!.draftId)
        assertTrue(fields(1).isEmpty())
        assertFalse(texts().contains("back door"))
    }

    @Test
    fun continueKeepsTheStoredStartTimeAndLocation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        fun at(lat: Double) = Location("gps").apply { latitude = lat; longitude = 37.6; accuracy = 5f; time = System.currentTimeMillis() }
        a = AppHarness.launch()
        click("Timed")
        locations.simulateLocation(at(55.7))
        settle()
        val stored = draft(2)!!
        // The start position is stored as a latitude and longitude pair, taken from the first fix.
        assertEquals(55.7 to 37.6, stored.startGeoposition)
        type("Hours", "9-18")
        back()
        answer(BUTTON_POSITIVE)

        click("Timed")
        answer(BUTTON_POSITIVE)
        locations.simulateLocation(at(10.0))
        click("Send answers")
        // Reads back the answer the stub server received, nested under success.answer.
        val sent = JsonParser.parseString(URL("http://127.0.0.1:18080/answers/1").readText()).asJsonObject
            .getAsJsonObject("success").getAsJsonObject("answer")
        // A start time above zero shows it was really set, so the equality below cannot pass on
        // two zeros.
        assertTrue(stored.startTime > 0)
        assertEquals(stored.startTime, sent["startTime"].asLong)
        assertEquals(55.7, sent.getAsJsonObject("startGeolocation")["latitude"].asDouble, 0.0)
    }

    @Test
    fun backAsksWhetherToKeepTheDraft() {
        a = AppHarness.launch()
        click("Form")
        pickFile("scan.pdf")
        back()
        answer(BUTTON_POSITIVE)
        val id = draft(1)!!.draftId
        // The task's row in the list now shows the continue label right after its title.
        assertEquals(listOf("Form", a.getString(R.string.tasks_continue_text)), texts().dropWhile { it != "Form" }.take(2))

        click("Form")
        answer(BUTTON_POSITIVE)
        val online = a.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, keeping the draft shows the connection-lost toast, but the draft
        // stays and keeps its id.
        network.setActiveNetworkInfo(null)
        back()
        answer(BUTTON_POSITIVE)
        assertEquals(a.getString(R.string.tasks_internet_connection_lost_hint), ShadowToast.getTextOfLatestToast())
        assertEquals(id, draft(1)!!.draftId)
        // Restores the network that was active, for the steps below.
        network.setActiveNetworkInfo(online)

        click("Form")
        answer(BUTTON_POSITIVE)
        back()
        // The negative answer on leaving deletes the draft along with its folder.
        answer(BUTTON_NEGATIVE)
        assertNull(draft(1))
        assertFalse(File(a.filesDir, "draft_files/$id").exists())

        click("Pick")
        // Opening Pick creates a draft at once. Leaving without input drops it without asking.
        assertNotNull(draft(3))
        back()
        assertNull(draft(3))
        assertTrue(texts().contains("Form"))

        // the toolbar's arrow takes the same path: no input, no draft; with input, the question
        click("Pick")
        arrow()
        assertNull(draft(3))
        click("Form")
        pickFile("scan.pdf")
        arrow()
        answer(BUTTON_POSITIVE)
        assertEquals(listOf("Form", a.getString(R.string.tasks_continue_text)), texts().dropWhile { it != "Form" }.take(2))
    }

    @Test
    fun sendingOfflineSavesTheDraftAndLeavesForTheListWithoutItsLoadError() {
        a = AppHarness.launch()
        click("Pick")
        click("Choose")
        click("Small")
        click("Done")
        network.setActiveNetworkInfo(null)
        stub.server.stop()
        click("Send answers")
        // The positive button of the dialog shown after Send is pressed.
        answer(BUTTON_POSITIVE)
        // Even though sending failed, option 311 chosen for field 31 stays in the draft. The
        // screen is left, the toast appears, and isDraftSaved reports false.
        assertEquals(listOf(311), fields(3).getValue(31).options)
        assertFalse(texts().contains("Send answers"))
        assertEquals(a.getString(R.string.tasks_internet_connection_lost_hint), ShadowToast.getTextOfLatestToast())
        assertFalse(BaseApp.getApplication().assembly.getInstance(OfflineDraftSaveProvider::class.java).isDraftSaved())
    }

    @Test
    fun dropdownScreenChoosesSearchesAndRestoresOnClose() {
        a = AppHarness.launch()
        click("Form")
        click("Choose")
        // The dropdown screen lists its title, then the options, and a multiple-choice field shows
        // check boxes.
        assertEquals(listOf("Choose", "Apple", "Fig", "Pear"), texts())
        assertTrue(shown { it.id == R.id.check } is CheckBox)
        (shown { it is Toolbar }!! as Toolbar).menu.findItem(R.id.search).actionView
            .let { (it as SearchView).setQuery("fI", false) }
        settle()
        assertEquals(listOf("Choose", "Fig"), texts())
        click("Fig")
        assertTrue(texts().contains("Done"))
        // Closing with the arrow drops an unconfirmed choice, and back does the same below. Done
        // keeps the choices in the order tapped, joined by ", ".
        arrow()
        assertFalse(texts().contains("Fig"))

        click("Choose")
        click("Apple")
        back()
        assertFalse(texts().contains("Apple"))
        click("Choose")
        click("Pear")
        click("Apple")
        click("Done")
        assertTrue(texts().contains("Pear, Apple"))

        back()
        answer(BUTTON_NEGATIVE)
        click("Pick")
        click("Choose")
        click("Small")
        click("Large")
        // The Pick field is single-choice with radio buttons, so tapping Large unchecks Small.
        assertEquals(listOf(false, true), listOf("Small", "Large").map { row(it).findViewById<RadioButton>(R.id.check).isChecked })
    }

    @Test
    fun draftsOlderThanSevenDaysArePurgedWithTheirFilesWhenTheAppStarts() {
        val app = RuntimeEnvironment.getApplication() as App
        val now = System.currentTimeMillis()
        runBlocking {
            app.draftsPurge.join()
            // The fourth argument sets each draft's age: eight days for task 1 and six days for
            // task 2, either side of the seven-day limit.
            repo.saveDraft(null, 1, "Form", now - 8 * DAY, 0.0, 0.0, 0L)
            repo.saveDraft(null, 2, "Timed", now - 6 * DAY, 0.0, 0.0, 0L)
        }
        // Each draft gets a folder under draft_files/<draftId>/21, to show whether its files are
        // removed along with it.
        val (old, fresh) = listOf(draft(1)!!, draft(2)!!).map { File(app.filesDir, "draft_files/${it.draftId}/21").apply { mkdirs() } }
        // Calling onCreate again starts a new purge job, which is joined before the checks.
        app.onCreate()
        runBlocking { app.draftsPurge.join() }
        assertNull(draft(1))
        assertFalse(old.exists())
        assertNotNull(draft(2))
        assertTrue(fresh.exists())
    }

    private companion object {
        /**
         * Milliseconds in a day: 86,400,000.
         */
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
