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
import com.elberex.app.AppHarness
import com.elberex.app.MainActivity
import com.elberex.app.StubServerRule
import com.elberex.core.app.BaseApp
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
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class TaskLocationAndFilesTest {
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private val gps by lazy { shadowOf(app.getSystemService(LocationManager::class.java)) }
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    private val repo by lazy { BaseApp.getApplication().assembly.getInstance(TaskDraftRepository::class.java) }
    private lateinit var a: MainActivity
    private val root get() = a.window.decorView

    private fun settle(done: (() -> Boolean)? = null) = AppHarness.settle(a, 5000, done)
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun texts() = AppHarness.texts(root)
    private fun click(text: String) = AppHarness.click(root, text).also { settle() }
    private fun checking() = "Checking your location…" in texts()
    private fun draft(task: Int) = runBlocking { repo.getDraft(task) }
    private fun title() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    private fun press() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { settle() }
    private fun started() = shadowOf(a).nextStartedActivityForResult.intent.action

    private fun open(task: Int) {
        if (!::a.isInitialized) a = AppHarness.launch()
        a.push(TasksProcessScreen(), TasksProcessArguments(task, null))
        settle()
    }

    /** A fix a second after the last one (the providers are asked for one a second). */
    private fun fix(lat: Double, accuracy: Float = 5f, mock: Boolean = false) {
        idle(1000)
        gps.simulateLocation(Location("gps").apply {
            latitude = lat; longitude = lat / 2; this.accuracy = accuracy; isMock = mock
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle(200)
    }

    /** The user denies the location permissions the app asked for. */
    private fun deny() {
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", location)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(2) { PackageManager.PERMISSION_DENIED }))
        settle()
    }

    /** Answers the camera (or picker) the app started with [bytes] at the photo's uri (or [file]). */
    private fun answer(bytes: ByteArray? = null, file: File? = null): String {
        settle { shadowOf(a).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(a).nextStartedActivityForResult.intent
        bytes?.let { File(a.cacheDir, "camera/" + intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment).writeBytes(it) }
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
        settle()
        return intent.action!!
    }

    @Test
    fun locationIsTakenAtStartForAGeotaggedPhotoAndAtSending() {
        shadowOf(app).grantPermissions(*location)
        val t0 = System.currentTimeMillis()
        open(5)
        assertTrue(checking())
        fix(10.0, accuracy = 40f)
        idle(5000)
        assertTrue(checking())
        fix(20.0, accuracy = 10f)
        assertFalse(checking())
        settle { draft(5)!!.startTime > 0 }
        val start = draft(5)!!
        assertEquals(20.0 to 10.0, start.startGeoposition)
        assertTrue(start.startTime in t0..System.currentTimeMillis() && "GET /time" in stub.server.requests)

        click("Attach a photo")
        assertTrue(checking())
        fix(30.0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(bytes = byteArrayOf(1, 2, 3)))
        click("Send answers")
        fix(40.0)
        settle { stub.server.answerBodies.isNotEmpty() }
        val body = stub.server.answerBodies.single()
        val shelf = body["fields"].asJsonObject["51"].asJsonObject
        assertEquals(listOf(30.0, 15.0), shelf["geolocation"].asJsonObject.let { listOf(it["latitude"].asDouble, it["longitude"].asDouble) })
        assertTrue(shelf["timestamp"].asLong in start.startTime..System.currentTimeMillis())
        assertEquals(start.startTime, body["startTime"].asLong)
        assertEquals(listOf(20.0, 40.0), listOf(body["startGeolocation"], body["sendGeolocation"]).map { it.asJsonObject["latitude"].asDouble })
    }

    @Test
    fun chooserPicksAFileIntoTheDraftShowsItAndRemovesIt() {
        open(6)
        click("Attach a file")
        val file = File(a.cacheDir, "prices.pdf").apply { writeBytes(ByteArray(2048) { 1 }) }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(file = file))
        val saved = runBlocking { repo.getAnswersDraftList(draft(6)!!.draftId) }.single().value
        assertArrayEquals(file.readBytes(), File(Uri.parse(saved).path!!).readBytes())
        assertTrue("prices.pdf" in texts())
        click("prices.pdf")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(listOf("Price list", "PDF, up to 10 MB", "Choose another file", "Remove"), AppHarness.texts(sheet))
        AppHarness.click(sheet, "Remove")
        settle()
        assertEquals(listOf("Attach a file", "PDF, up to 10 MB"), texts().filter { it == "Attach a file" || it == "prices.pdf" || it.startsWith("PDF") })
        assertTrue(runBlocking { repo.getAnswersDraftList(draft(6)!!.draftId) }.isEmpty())

        open(13)
        click("Attach a photo")
        val png = File(a.cacheDir, "shelf.png").also { ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", it) }
        assertEquals(Intent.ACTION_GET_CONTENT, answer(file = png))
        val thumbnail = AppHarness.find(root) { it.id == R.id.image && it.isShown } as ImageView
        settle { (thumbnail.drawable as? BitmapDrawable)?.bitmap?.width == 7 }
        assertTrue("shelf.png" in texts())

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
        val bytes = ByteArray(1_572_864) { (it % 251).toByte() }
        answer(file = File(a.cacheDir, "prices.pdf").apply { writeBytes(bytes) })
        stub.server.stop()
        click("Send answers")
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The files could not be uploaded, try again", ShadowToast.getTextOfLatestToast())
        stub.server.start()

        AppHarness.click(root, "Send answers")
        repeat(10) { if (!ShadowDialog.getLatestDialog().isShowing) shadowOf(getMainLooper()).runOneTask() }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.upload_cancel).performClick()
        settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(stub.server.answerBodies.isEmpty())

        click("Send answers")
        settle { stub.server.answerBodies.isNotEmpty() }
        val progress = ShadowDialog.getLatestDialog()
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.upload_progress).progress)
        assertEquals("1.5 of 1.5 MB", progress.findViewById<TextView>(R.id.upload_text).text.toString())
        val token = stub.server.answerBodies.single()["fields"].asJsonObject["61"].asJsonObject["value"].asString
        assertArrayEquals(bytes, URL("http://127.0.0.1:18080/files/$token").readBytes())
        assertTrue("Answer sent" in texts())
    }

    private companion object {
        val PresenterTimeout = TaskProcessPresenter.GeoTimeout
    }
}
