/*
 * Drives the app under Robolectric against the local HTTP server held by StubServerRule, on port
 * 18080. Each test launches MainActivity, opens a task by its title, and checks the task screen:
 * its RecyclerView rows, toasts, dialogs, started intents, analytics log lines and the requests
 * the server recorded. serve() swaps the server's data between steps so the next request meets a
 * missing task, a reached limit or an unknown field, which is how each error toast is reached. A
 * field is reached by its label: row() climbs from the label to the RecyclerView's child, and
 * find() only matches views that are shown.
 */
package com.elberex.tasks.screens.process

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elberex.app.AppHarness
import com.elberex.app.MainActivity
import com.elberex.app.StubServerRule
import com.elberex.commonresources.views.ElberexImageComponentView
import com.elberex.core.app.BaseApp
import com.elberex.core.data.CommentComponent
import com.elberex.core.data.ComponentData
import com.elberex.core.data.IsExpandedComponent
import com.elberex.stubs.StubServer
import com.elberex.tasks.R
import com.elberex.tasks.data.repository.TaskDraftRepository
import com.elberex.tasks.screens.process.adapter.FieldMultipleChoiceHolder
import com.elberex.tasks.screens.process.adapter.StatusHolder
import java.io.File
import java.net.URL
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class TaskProcessScreenTest {

    @get:Rule
    val stub = StubServerRule()
    /**
     * Assigned only in open(), so root and every helper built on it need open() to have run first.
     */
    private lateinit var a: MainActivity
    private val root get() = a.window.decorView
    /**
     * Read relative to the working directory, once per test instance, and used as server data by
     * the tests that reopen the default tasks.
     */
    private val sample = File("stubs/data/sample.json").readText()

    /** Restarts the server on [json]: what the next request meets. */
    private fun serve(json: String) {
        // The old server is stopped first because the new one binds the same default port 18080
        // that get() and the expected URLs hardcode. A new StubServer also starts with an empty
        // request log and answer list, so requests checked after serve() hold only what came
        // later.
        stub.server.stop()
        stub.server = StubServer(File.createTempFile("data", ".json").apply { deleteOnExit(); writeText(json) }).apply { start() }
    }

    private fun shown() = AppHarness.texts(root)
    private fun click(text: String) = AppHarness.click(root, text).also { AppHarness.settle(a) }
    private fun find(v: View = root, p: (View) -> Boolean) = AppHarness.find(v) { it.isShown && p(it) }
    /**
     * An Int is taken as a string resource id, as with the GONE, LIMIT and FIELD constants; any
     * other value is compared as the toast text itself.
     */
    private fun toast(text: Any) = assertEquals(if (text is Int) a.getString(text) else text, ShadowToast.getTextOfLatestToast())
    /**
     * last() throws if nothing has been logged under this tag yet.
     */
    private fun lastEvent() = ShadowLog.getLogsForTag("TasksAnalytics").last().msg
    /**
     * Reads the server's JSON directly, so a test can see what the app stored, such as an answer's
     * values or a task's favourite flag.
     */
    private fun get(path: String) = URL("http://127.0.0.1:18080/$path").readText()
    /**
     * Reads the draft of task 1, the "All fields" task in ALL; runBlocking makes the suspend call
     * usable inside a test.
     */
    private fun draft() = runBlocking { BaseApp.getApplication().assembly.getInstance(TaskDraftRepository::class.java).getDraft(1) }
    private fun send() = click("Send answers")

    /** Launches the app and clicks [title] in the tasks list or in the answers sent back. */
    private fun open(title: String, improvement: Boolean = false) {
        a = AppHarness.launch()
        // The count line opens the answers sent back for improvement, so the title clicked next is
        // an answer rather than a new task.
        if (improvement) click("1 answer needs improvement")
        click(title)
    }

    /**
     * The error names every shown text, so a wrong label shows what was on screen. The loop stops
     * at the view whose parent is the RecyclerView, which is the row's root.
     */
    private fun row(label: String): View {
        var view = find { it is TextView && it.text.toString() == label } ?: error("no $label in ${shown()}")
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    /**
     * Focus is requested before the text is set and cleared after it; the tests below expect the
     * server check and the error mark to follow this focus loss.
     */
    private fun type(label: String, text: String) = (find(row(label)) { it is EditText } as EditText).run {
        requestFocus(); setText(text); clearFocus(); AppHarness.settle(a)
    }

    /**
     * A row counts as marked when it holds a shown view with the dsl_status id.
     */
    private fun marked(label: String) = find(row(label)) { it.id == R.id.dsl_status } != null

    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    fun showsDescriptionPointsProgressEveryFieldTypeOrTheLimitStub() {
        serve(ALL)
        open("All fields")
        assertTrue(shown().containsAll(listOf("4 points", "About it", "More about the task", "Answers: 2 of 5", "Head", "Num", "Drop", "Text *")))
        val list = find { it.id == R.id.list } as RecyclerView
        // The holder order follows ALL's field order. Number, phone and email give the three
        // InputFields, datetime and dropdown give the two ValueFields, multiple_choice gives
        // FieldMultipleChoice, and file, image and file give the three FieldFiles. The required
        // text field gives the last InputField.
        assertEquals(listOf("Description", "Title") + List(3) { "InputField" } + List(2) { "ValueField" } + "FieldMultipleChoice" +
            List(3) { "FieldFile" } + "InputField", (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)).javaClass.simpleName.removeSuffix("Holder") })
        // Multi has selectionLimit 1, so its option is drawn as a RadioButton; compare with the
        // CheckBox in the product survey.
        assertTrue(find(row("Multi")) { it is TextView && it.text == "B" } is RadioButton)

        click("More about the task")
        assertEquals(listOf("About the task", "About it"), shown())
        assertTrue(find { it is ElberexImageComponentView } != null)
        // Two back presses leave the description and then the task, returning to the list. Task
        // "Full" has a day limit of 1 with 1 answer, so it opens the limit screen.
        repeat(2) { a.onBackPressedDispatcher.onBackPressed(); AppHarness.settle(a) }
        click("Full")
        assertEquals(setOf("You have reached the answer limit", "Come back tomorrow to answer again", "All tasks"), shown().toSet())
        click("All tasks")
        assertTrue("Full" in shown())
    }

    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    fun fieldsAreCheckedByTheServerOnDoneAndFilledByTheDatePickerAndAScanner() {
        serve(ALL)
        open("All fields")
        type("Mail", "bad")
        assertTrue(marked("Mail"))
        type("Mail", "a@b.co")
        assertFalse(marked("Mail"))
        // Each round serves data that makes the field check fail in a different way. Task 1 at its
        // limit of 1 of 1 gives LIMIT, task 1 without fields gives FIELD, and no tasks gives GONE.
        // The index gives each round a different value, and the field stays marked after every
        // failure.
        listOf("""{"tasks":[{"id":1,"answersLimit":1,"answersCount":1,"fields":[{"id":4,"type":"email"}]}]}""" to LIMIT,
            """{"tasks":[{"id":1}]}""" to FIELD, """{"tasks":[]}""" to GONE).forEachIndexed { i, (data, message) ->
            serve(data)
            type("Mail", "a@b.c$i")
            toast(message)
            assertTrue(marked("Mail"))
        }
        // Restores valid data; this also gives a fresh request log for the validate requests
        // checked at the end.
        serve(ALL)
        click("Choose a date")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2030, 4, 17); getButton(-1).performClick() }
        find(row("Text *")) { it.id == R.id.scan }!!.performClick()
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(listOf("android.permission.CAMERA"), request.requestedPermissions.toList())
        shadowOf(a.application).grantPermissions(*request.requestedPermissions)
        // 0 is PackageManager.PERMISSION_GRANTED; the grant is passed back by hand because
        // Robolectric shows no permission prompt.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        val scan = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        // -1 is Activity.RESULT_OK, and SCAN_RESULT is the extra the scanner's result carries.
        shadowOf(a).receiveResult(scan, -1, Intent().putExtra("SCAN_RESULT", "CD-5678"))
        AppHarness.settle(a)
        assertTrue(shown().containsAll(listOf("2030-05-17", "CD-5678")))
        // Fields 5 and 11 are Date and Text in ALL, so both values filled without typing were
        // still sent to the server for checking.
        assertTrue(stub.server.requests.containsAll(listOf("POST /tasks/1/fields/5/validate", "POST /tasks/1/fields/11/validate")))
        assertFalse(marked("Date") || marked("Text *"))
    }

    @Test
    fun commentIsEnabledOnlyWhileAChoiceIsChecked() {
        open("Product survey")
        val comment = find(row("What is missing?")) { it is EditText } as EditText
        assertFalse(comment.isEnabled)
        assertTrue(find(row("What is missing?")) { it is TextView && it.text == "Milk" } is CheckBox)
        click("Milk")
        assertTrue(comment.isEnabled)
        // 1200 characters go in but only 1000 are kept.
        comment.setText("x".repeat(1200))
        assertEquals(1000, comment.text.length)
        click("Milk")
        assertFalse(comment.isEnabled)
        // the holder bound again to a field with no comment
        val holder = (find { it.id == R.id.list } as RecyclerView).findContainingViewHolder(comment) as FieldMultipleChoiceHolder
        holder.bind(ComponentData().also { it.data.putAll(holder.actualData.data); it -= CommentComponent::class.java }, null)
        assertEquals("" to null, comment.text.toString() to holder.actualData.get<CommentComponent>())
    }

    @Test
    fun sendMarksEmptyRequiredFieldsThenSends() {
        // Without the tall qualifier, the class's 891dp height leaves the last row off screen at
        // first. After the send, marked() can only find the mark if the row has been brought into
        // view.
        serve(ALL)
        open("All fields")
        assertFalse("Text *" in shown())
        send()
        assertTrue(marked("Text *"))
        type("Text *", "hello")
        // Typing alone leaves a draft, and the successful send below removes it.
        assertTrue(draft() != null)
        send()
        assertEquals(listOf("Answer sent", "Well done", "Back to tasks"), shown())
        // ALL already holds answer 9, and the server numbers a new answer as the highest id plus
        // one, so the first send becomes answer 10.
        assertTrue(get("answers/10").contains("\"value\":\"hello\""))
        assertEquals("answer_send", lastEvent())
        assertTrue(draft() == null)
        click("Back to tasks")
        assertTrue("All fields" in shown())
    }

    @Test
    fun sendErrorsAreToldAndTheirFieldsMarked() {
        open("Customer contact")
        type("Phone *", "+79001234567")
        type("E-mail", "a@b.co")
        // Each entry serves data that fails the send in one way. No task and a closed task both
        // give GONE, and a reached limit gives LIMIT. A required field 23 with no value comes back
        // as the server's own message. A task knowing only field 21 gives FIELD and marks E-mail,
        // whose field 22 is the one listed as unknown.
        listOf(
            """{"tasks":[]}""" to GONE,
            """{"tasks":[{"id":2,"isClosed":1}]}""" to GONE,
            """{"tasks":[{"id":2,"answersLimit":1,"answersCount":1}]}""" to LIMIT,
            """{"tasks":[{"id":2,"fields":[{"id":21,"type":"phone"},{"id":22,"type":"email"},{"id":23,"type":"text","isRequired":1}]}]}""" to "Required fields are empty",
            """{"tasks":[{"id":2,"fields":[{"id":21,"type":"phone"}]}]}""" to FIELD
        ).forEach { (data, message) ->
            serve(data)
            send()
            toast(message)
        }
        assertTrue(marked("E-mail"))

        serve(sample)
        open("Display report", improvement = true)
        // Task 13 with no answer awaiting improvement means the resent answer no longer matches
        // one, so the status-changed text is shown.
        serve("""{"tasks":[{"id":13}]}""")
        send()
        toast(R.string.tasks_error_status_changed_text)
        // The answer now matches, but the fresh server holds no uploaded files, so the image token
        // is rejected. The image view is selected and no "IMG-DISPLAY" value remains shown.
        serve("""{"tasks":[{"id":13,"fields":[{"id":131,"type":"text"},{"id":132,"type":"image"}]}],"answers":[{"id":501,"taskId":13,"status":"refinement"}]}""")
        send()
        toast("Unknown image")
        assertTrue(find(row("Display *")) { it.id == R.id.image }!!.isSelected)
        assertTrue(shown().none { it.startsWith("IMG-DISPLAY") })
    }

    @Test
    fun toolbarFavouriteAndShare() {
        open("Store visit report")
        val menu = (find { it is Toolbar } as Toolbar).menu
        // The icon is checked by comparing bitmaps with the two bookmark drawables.
        fun isIcon(id: Int) = (a.getDrawable(id) as BitmapDrawable).bitmap.sameAs((menu.findItem(R.id.favorite).icon as BitmapDrawable).bitmap)
        // Each press flips the favourite: the first turns it on and the second off. Each time, the
        // snackbar text, the icon and the server's isFavorite are checked.
        listOf(1 to "Added to favourites", 0 to "Removed from favourites").forEach { (on, message) ->
            menu.performIdentifierAction(R.id.favorite, 0)
            AppHarness.settle(a)
            assertTrue(message in shown())
            assertTrue(isIcon(if (on == 1) R.drawable.ic_bookmark_active else R.drawable.ic_bookmark))
            assertTrue(get("tasks/1").contains("\"isFavorite\":$on"))
        }
        menu.performIdentifierAction(R.id.share, 0)
        // The share opens a chooser, so the intent carrying the link is read from the chooser's
        // EXTRA_INTENT.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://127.0.0.1:18080/web/7/tasks/1", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    fun sentFileOpensInTheViewerOrAsALink() {
        serve(ALL)
        open("All fields", improvement = true)
        // ALL's answer 9 holds a.pdf, b.png and c for these fields. The MIME type is expected to
        // follow the kind of file: a PDF viewer, an image viewer, and no type for the
        // extension-less link.
        listOf("File" to "application/pdf", "Photo" to "image/*", "Link" to null).forEach { (label, type) ->
            row(label).performClick()
            AppHarness.click(ShadowDialog.getLatestDialog().window!!.decorView, "Open file")
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to type, intent.action to intent.type)
            assertTrue(intent.dataString!!.startsWith("http://127.0.0.1:18080/files/"))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun answerSentBackShowsItsStatusAndIsResent() {
        // The reviewer comment is repeated 30 times so it is long enough to be cut to two lines
        // and to offer "Read in full".
        serve(sample.replace("The photo is blurred, please take it again.", "The photo is blurred. ".repeat(30)))
        open("Display report", improvement = true)
        assertTrue(shown().containsAll(listOf("Entrance, left side", "Needs improvement", "3 points")))
        assertTrue(shown().any { it.startsWith("Reviewed by Anna Petrova") })
        val comment = find { it.id == R.id.reviewer_comment } as TextView
        assertEquals(2, comment.maxLines)
        click("Read in full")
        assertEquals(Int.MAX_VALUE, comment.maxLines)
        // the holder bound again to an item that is not expanded
        val holder = (find { it.id == R.id.list } as RecyclerView).findContainingViewHolder(comment) as StatusHolder
        holder.bind(ComponentData().also { it.data.putAll(holder.actualData.data); it -= IsExpandedComponent }, null)
        assertEquals(2, comment.maxLines)
        click("Read in full")
        assertEquals(Int.MAX_VALUE, comment.maxLines)
        click("Roll up")
        assertEquals(2, comment.maxLines)

        // Resending an answer under improvement puts it back to "checking" on the server and logs
        // its own analytics event rather than answer_send.
        send()
        assertTrue("Answer sent" in shown())
        assertEquals("action_send_improvement_answer", lastEvent())
        assertTrue(get("answers/501").contains("\"status\":\"checking\""))
    }

    private companion object {
        /**
         * These strings match the server's error codes 19001, 19009 and 19002, which the server
         * returns for a missing task, a reached limit and an unknown field.
         */
        const val GONE = R.string.tasks_task_unavailable_refresh_page_19001_error
        const val LIMIT = R.string.tasks_answers_limit_reached_refresh_page_19009_error
        const val FIELD = R.string.tasks_field_unavailable_refresh_page_19002_error
        /**
         * Task 1 holds one field of each type, with one required text field and a description
         * image. Task 2 has already reached its day limit. Answer 9 awaits improvement for task 1
         * and carries three files; it is the one answer behind "1 answer needs improvement".
         */
        val ALL = """{"categories":[{"id":1,"title":"C"}],"tasks":[{"id":1,"categoryId":1,"name":"All fields","description":"About it",
"isRating":1,"maxPoints":4,"answersLimit":5,"answersCount":2,"successfulCompletionText":"Well done","image":{"url":"x"},"fields":[
{"id":1,"type":"title","title":"Head"},{"id":2,"type":"number","label":"Num"},{"id":3,"type":"phone","label":"Phone"},
{"id":4,"type":"email","label":"Mail"},{"id":5,"type":"datetime","label":"Date"},{"id":6,"type":"dropdown_multiple_choice",
"label":"Drop","options":[{"id":1,"label":"A"}]},{"id":7,"type":"multiple_choice","label":"Multi","selectionLimit":1,
"options":[{"id":2,"label":"B"}]},{"id":8,"type":"file","label":"File"},{"id":9,"type":"image","label":"Photo"},
{"id":10,"type":"file","label":"Link"},{"id":11,"type":"text","label":"Text","isRequired":1}]},{"id":2,"categoryId":1,"name":"Full",
"answersLimitType":"day","answersLimit":1,"answersCount":1}],"answers":[{"id":9,"taskId":1,"status":"refinement","createdAt":1,
"fields":[{"id":8,"type":"file","value":"a.pdf","files":["a.pdf"]},{"id":9,"type":"image","value":"b.png","files":["b.png"]},
{"id":10,"type":"file","value":"c","files":["c"]}]}]}"""
    }
}
