/*
 * Follows the "1 answer needs improvement" entry from the task list to the list of answers needing
 * improvement. It checks that row's status, title, time and score, then opens the row and expects
 * the task together with the reviewer's note.
 */
package com.elberex.tasks.screens.improvement

import com.elberex.app.AppHarness
import com.elberex.app.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class TasksImprovementTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun improvementRowOpensTheTaskWithItsAnswer() {
        val activity = AppHarness.launch()
        val root = activity.window.decorView

        AppHarness.click(root, "1 answer needs improvement")
        AppHarness.settle(activity)
        val rows = AppHarness.texts(root)
        assertEquals(listOf("Needs improvement", "Display report", "Needs improvement"), rows.take(3))
        // The fourth text is the answer's time and date. It is passed as the failure message, so a
        // mismatch shows the actual text.
        assertTrue(rows[3], rows[3].matches(Regex("\\d\\d:\\d\\d, \\d\\d\\.\\d\\d\\.2024")))
        // Only the score may follow those four texts.
        assertEquals(listOf("1 of 3 points"), rows.drop(4))

        AppHarness.click(root, "Display report")
        AppHarness.settle(activity)
        val task = AppHarness.texts(root)
        assertEquals("Display report", task.first())
        assertTrue(task.any { it.startsWith("Reviewed by Anna Petrova") } && "The photo is blurred, please take it again." in task)
    }
}
