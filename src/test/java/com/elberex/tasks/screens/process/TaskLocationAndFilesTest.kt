/*
 * Checks the task screen's location steps and file fields against a stub server. It covers the
 * start position taken on opening, the geotag on each photo and the position taken at sending. It
 * also covers the dialogs shown when permission, GPS, a genuine fix or the server is missing, and
 * how their buttons retry. Files are picked into the draft, shown, removed, and uploaded with
 * progress, after which the answer carries their token. Fixes come through the shadow
 * LocationManager while the main looper's clock is advanced by hand, so fixes and timeouts happen
 * in the order each test sets. Screens are pushed onto one launched activity, and drafts are read
 * back through TaskDraftRepository.
 */
package com.elberex.tasks.screens.process

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.elberex.app.AppHarness
import com.elberex.app.MainActivity
import com.elberex.app.StubServerRule
import com.elberex.core.app.BaseApp
import com.elberex.stubs.StubServer
import com.elberex.tasks.R
import com.elberex.tasks.data.repository.TaskDraftRepository
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class TaskLocationAndFilesTest {
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    private val repo by lazy { BaseApp.getApplication().assembly.getInstance(TaskDraftRepository::class.java) }
    private lateinit var a: MainActivity
    private lateinit var screen: TasksProcessScreen
    private val root get() = a.window.decorView

    /** FileProvider keeps the roots of the first test's data dir; each test has its own. */
    @Before
    fun forgetFileRoots() = FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; set(null, HashMap<Any, Any>()) }

    /**
     * Settles within 5000 ms, or until done returns true. Asserts use the Boolean it returns.
     */
    private fun settle(done: (() -> Boolean)? = null) = AppHarness.settle(a, 5000, done)
    /**
     * Advances the main looper's clock by ms and runs whatever becomes due then, such as the app's
     * location timeout.
     */
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun texts() = AppHarness.texts(root)
    private fun click(text: String) = AppHarness.click(root, text).also { settle() }
    private fun checking() = "Checking your location…" in texts()
    /**
     * The !! fails the test when the task has no draft.
     */
    private fun draft(task: Int) = runBlocking { repo.getDraft(task) }!!
    private fun gpsOn(on: Boolean) = shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
    private fun allow(yes: Boolean) = shadowOf(app).run { if (yes) grantPermissions(*location) else denyPermissions(*location) }
    /**
     * Title of the latest alert dialog only while it is showing, otherwise null, so a dismissed
     * dialog does not match.
     */
    private fun title() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    private fun press() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { settle() }
    /**
     * Action of the next activity started for a result. It throws when the app started none.
     */
    private fun started() = shadowOf(a).nextStartedActivityForResult.intent.action

    /** The dialog shown is [title]; its first button is pressed, opening [settings] if given. */
    private fun dialog(title: String, settings: String? = null) {
        assertEquals(title, title())
        press()
        settings?.let { assertEquals(it, started()) }
    }

    /**
     * Launches the activity once per test, then pushes a fresh TasksProcessScreen for the task and
     * keeps it in screen for direct calls.
     */
    private fun open(task: Int) {
        if (!::a.isInitialized) a = AppHarness.launch()
        a.push(TasksProcessScreen().also { screen = it }, TasksProcessArguments(task, null))
        settle()
    }

    /** A fix a second after the last one (the app asks for one a second). */
    private fun fix(lat: Double, accuracy: Float = 5f, mock: Boolean = false) {
        // Waits 1000 ms before each fix, then 200 ms after it so the app can handle the fix.
        idle(1000)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            // Longitude is half the latitude, so a fix at 20.0 reads back as 20.0 to 10.0.
            latitude = lat; longitude = lat / 2; this.accuracy = accuracy; isMock = mock
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle(200)
    }

    /** The user denies the location permissions asked for. */
    private fun deny() {
        // Answers the permission request activity in the form the platform uses, with both
        // permissions denied.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", location)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(2) { PackageManager.PERMISSION_DENIED }))
        settle()
    }

    /** A fake fix, then none in time: each shows the not-found dialog, whose retry looks again. */
    private fun notFoundTwice(lat: Double) {
        // A mock fix brings the not-found dialog, whose button starts checking again. Waiting
        // GeoTimeout with no fix brings the same dialog back.
        fix(lat, mock = true)
        dialog(NOT_FOUND)
        assertTrue(checking())
        idle(TaskProcessPresenter.GeoTimeout)
        assertEquals(NOT_FOUND, title())
    }

    /** Answers the camera (with [photo] at its uri) or the picker (with [file]) the app started; returns its action. */
    private fun answer(photo: ByteArray? = null, file: File? = null): String {
        // The camera or picker may only be started after later work, so this first waits until one
        // has been started.
        settle { shadowOf(a).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(a).nextStartedActivityForResult.intent
        // Writes the photo bytes to cache/camera/<last segment of EXTRA_OUTPUT>, the place the
        // app's output URI is expected to resolve to.
        photo?.let { File(a.cacheDir, "camera/" + intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment).writeBytes(it) }
        // A picked file comes back as the result's data URI. A photo comes back with no data
        // intent.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
        settle()
        return intent.action!!
    }

    @Test
    fun locationIsTakenAtStartForAGeotaggedPhotoAndAtSending() {
        allow(true)
        val t0 = System.currentTimeMillis()
        open(5)
        // A fix with 40 m accuracy is not used: five seconds later the screen is still checking,
        // and the 10 m fix at 20.0 becomes the start position.
        fix(10.0, accuracy = 40f)
        idle(5000)
        assertTrue(checking())
        fix(20.0, accuracy = 10f)
        assertTrue(!checking() && settle { draft(5).startTime > 0 })
        val start = draft(5)
        assertEquals(20.0 to 10.0, start.startGeoposition)
        // The start time falls between the moment before opening and now, and the app asked the
        // stub server for /time.
        assertTrue(start.startTime in t0..System.currentTimeMillis() && "GET /time" in stub.server.requests)

        click(PHOTO)
        // A fix taken after tapping the photo field becomes that photo's geotag, 30.0 and 15.0.
        fix(30.0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(photo = byteArrayOf(1, 2, 3)))
        click(SEND)
        // A fix taken after Send becomes sendGeolocation, while startGeolocation keeps the fix
        // from opening.
        fix(40.0)
        settle { stub.server.answerBodies.isNotEmpty() }
        val body = stub.server.answerBodies.single()
        val shelf = body["fields"].asJsonObject["51"].asJsonObject
        assertEquals("{\"latitude\":30.0,\"longitude\":15.0}", shelf["geolocation"].toString())
        assertTrue(shelf["timestamp"].asLong in start.startTime..System.currentTimeMillis())
        assertEquals(start.startTime, body["startTime"].asLong)
        assertEquals(listOf(20.0, 40.0), listOf(body["startGeolocation"], body["sendGeolocation"]).map { it.asJsonObject["latitude"].asDouble })
    }

    @Test
    fun locationFailuresShowTheirDialogsAndTheirRetriesRunTheStepAgain() {
        // start: permission denied, GPS off
        open(9)
        // Task 9 opens without permission and the request is denied. The no-access dialog's button
        // then opens the app's details settings.
        deny()
        dialog(NO_ACCESS, APP_SETTINGS)
        allow(true)
        gpsOn(false)
        open(5)
        // With permission granted but GPS off, the same dialog title instead leads to the location
        // source settings.
        dialog(NO_ACCESS, GPS_SETTINGS)
        // the photo field: GPS off, permission denied, a fake fix, no fix in time, no server
        click(PHOTO)
        dialog(NO_ACCESS, GPS_SETTINGS)
        gpsOn(true)
        allow(false)
        click(PHOTO)
        deny()
        allow(true)
        dialog(NO_ACCESS, APP_SETTINGS)
        click(PHOTO)
        notFoundTwice(1.0)
        press()
        // With the server stopped, a good fix ends in the no-server dialog. After a restart, its
        // retry takes a new fix and goes on to the camera.
        stub.server.stop()
        fix(2.0)
        settle { title() == NO_SERVER }
        stub.server.start()
        press()
        fix(3.0)
        answer(photo = byteArrayOf(1))
        // the free-space dialog closed with back leaves the others free to show
        screen.view.showNotEnoughFreeSpaceDialog()
        // The free-space dialog is shown directly and dismissed with back. The sending dialogs
        // below must still be able to appear.
        ShadowDialog.getLatestDialog().onBackPressed()
        // sending: GPS off, permission denied, a fake fix, no fix in time
        gpsOn(false)
        click(SEND)
        dialog(NO_ACCESS, GPS_SETTINGS)
        gpsOn(true)
        allow(false)
        click(SEND)
        deny()
        allow(true)
        dialog(NO_ACCESS, APP_SETTINGS)
        click(SEND)
        notFoundTwice(4.0)
        // None of the failed sending steps reached the server.
        assertTrue(stub.server.answerBodies.isEmpty())
        // start again (task 9 continued): a fake fix, no fix in time, offline, no server
        open(9)
        // Task 9 has a draft by now, so press answers the continue question, and the start
        // location step then runs again.
        press()
        notFoundTwice(5.0)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        press()
        fix(6.0)
        // Offline, a good fix also ends in the no-server dialog.
        assertEquals(NO_SERVER, title())
        connectivity.setActiveNetworkInfo(network)
        stub.server.stop()
        press()
        fix(7.0)
        settle { title() == NO_SERVER }
        stub.server.start()
        press()
        fix(8.0)
        settle { draft(9).startTime > 0 }
        // The start position is the last fix's, 8.0 with longitude 4.0.
        assertEquals(8.0 to 4.0, draft(9).startGeoposition)
    }

    @Test
    fun chooserPicksAFileIntoTheDraftShowsItAndRemovesIt() {
        open(6)
        click("Attach a file")
        // 2048 bytes, each of value 1.
        val file = File(a.cacheDir, "prices.pdf").apply { writeBytes(ByteArray(2048) { 1 }) }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(file = file))
        val saved = runBlocking { repo.getAnswersDraftList(draft(6).draftId) }.single().value
        // The draft stores a file URI to a copy whose bytes equal the original's.
        assertArrayEquals(file.readBytes(), File(Uri.parse(saved).path!!).readBytes())
        click("prices.pdf")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // The sheet shows the field's title, its limits and two actions.
        assertEquals(listOf("Price list", "PDF, up to 10 MB", "Choose another file", "Remove"), AppHarness.texts(sheet))
        AppHarness.click(sheet, "Remove")
        settle()
        assertTrue("Attach a file" in texts() && "prices.pdf" !in texts())
        assertTrue(runBlocking { repo.getAnswersDraftList(draft(6).draftId) }.isEmpty())

        open(13)
        click(PHOTO)
        val png = File(a.cacheDir, "shelf.png").also { ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The photo field picks with ACTION_GET_CONTENT, while the file field above used
        // ACTION_OPEN_DOCUMENT. The thumbnail must load the 7 x 5 image.
        assertEquals(Intent.ACTION_GET_CONTENT, answer(file = png))
        val thumbnail = AppHarness.find(root) { it.id == R.id.image && it.isShown } as ImageView
        assertTrue(settle { (thumbnail.drawable as? BitmapDrawable)?.bitmap?.width == 7 } && "shelf.png" in texts())
        // a pick that can't be copied into the draft
        File(a.filesDir, "draft_files").run { deleteRecursively(); writeText("") }
        click("shelf.png")
        AppHarness.click(ShadowDialog.getLatestDialog().window!!.decorView, "Choose another image")
        answer(file = png)
        assertTrue("Not enough space on the device" in texts())
    }

    @Test
    fun sendUploadsTheNewFileWithProgressAndSendsItsToken() {
        open(6)
        click("Attach a file")
        // 1,572,864 bytes is 1.5 × 1024 × 1024, the size shown below as "1.5 of 1.5 MB".
        val bytes = ByteArray(1_572_864) { (it % 251).toByte() }
        answer(file = File(a.cacheDir, "prices.pdf").apply { writeBytes(bytes) })
        // a file the server refuses: here, one uploaded under another user
        val sample = File("stubs/data/sample.json")
        stub.server.stop()
        // Serves a copy of the sample data with "userId": 1 replaced by 2.
        stub.server = StubServer(File(a.cacheDir, "other.json").apply { writeText(sample.readText().replace("\"userId\": 1", "\"userId\": 2")) })
        stub.server.start()
        click(SEND)
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == UPLOAD_FAILED } && stub.server.answerBodies.isEmpty())
        ShadowToast.reset()
        stub.server.stop()
        // The server is replaced but not started, so sending fails with the same toast.
        stub.server = StubServer(sample)
        click(SEND)
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == UPLOAD_FAILED })
        stub.server.start()
        // cancelled while the file is on its way
        AppHarness.click(root, SEND)
        // Runs at most ten main-looper tasks until the progress dialog shows, so the cancel below
        // lands while the upload is still going.
        repeat(10) { if (!ShadowDialog.getLatestDialog().isShowing) shadowOf(getMainLooper()).runOneTask() }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.upload_cancel).performClick()
        settle()
        // Cancelling closes the dialog and sends no answer.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing && stub.server.answerBodies.isEmpty())

        click(SEND)
        settle { stub.server.answerBodies.isNotEmpty() }
        val progress = ShadowDialog.getLatestDialog()
        // Once sending completes, the dialog shows 100 and the full size.
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.upload_progress).progress)
        assertEquals("1.5 of 1.5 MB", progress.findViewById<TextView>(R.id.upload_text).text.toString())
        // Field 61 carries the token the upload returned. The stub serves the same bytes under
        // that token.
        val token = stub.server.answerBodies.single()["fields"].asJsonObject["61"].asJsonObject["value"].asString
        assertArrayEquals(bytes, URL("http://127.0.0.1:18080/files/$token").readBytes())
        assertTrue("Answer sent" in texts())
    }

    /**
     * Texts and settings actions that the assertions compare against.
     */
    private companion object {
        const val PHOTO = "Attach a photo"
        const val SEND = "Send answers"
        const val UPLOAD_FAILED = "The files could not be uploaded, try again"
        const val NO_ACCESS = "No access to your location"
        const val NOT_FOUND = "We can't find your location"
        const val NO_SERVER = "No connection to the server"
        const val APP_SETTINGS = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        const val GPS_SETTINGS = Settings.ACTION_LOCATION_SOURCE_SETTINGS
    }
}
