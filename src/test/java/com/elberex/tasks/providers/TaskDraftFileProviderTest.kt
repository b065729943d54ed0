package com.elberex.tasks.providers

import android.net.Uri
import com.elberex.app.App
import com.elberex.core.app.BaseApp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskDraftFileProviderTest {

    /**
     * Joins the purge job the application starts, so that job cannot delete draft files while a
     * test is writing them.
     */
    @Before
    fun awaitStartPurge() = runBlocking { (BaseApp.getApplication() as App).draftsPurge.join() }

    private fun picked(name: String, text: String): String =
        Uri.fromFile(File(BaseApp.getApplication().cacheDir, name).apply { writeText(text) }).toString()

    /**
     * The folder for draft 1, answer 2, the first two arguments every saveDraftFile call here
     * passes.
     */
    private fun answerDir() = File(BaseApp.getApplication().filesDir, "draft_files/1/2")

    @Test
    fun pickedFileIsCopiedIntoTheDraftFolderReplacingTheAnswersOlderFile() = runBlocking {
        val provider = TaskDraftFileProvider()
        val first = provider.saveDraftFile(1, 2, picked("a.txt", "first"), "a.txt", 5)
        assertEquals("file://" + File(answerDir(), "a.txt").path, first)
        assertEquals("first", File(answerDir(), "a.txt").readText())

        // A second save for the same answer must leave only b.txt in the folder, and its size of 6
        // matches the length of "second".
        provider.saveDraftFile(1, 2, picked("b.txt", "second"), "b.txt", 6)
        assertEquals(listOf("b.txt"), answerDir().list()!!.toList())
        assertEquals(6L, provider.getFileSize("file://" + File(answerDir(), "b.txt").path))
    }

    @Test
    fun copyIsRefusedWhenSpaceIsShortOrTheNameLeavesTheFolder() = runBlocking {
        val noSpace = object : TaskDraftFileProvider() {
            // A reported free space of 10 against a size of 11 must be refused.
            override fun getFreeSpace(): Long = 10
        }
        expectIOException { noSpace.saveDraftFile(1, 2, picked("big.txt", "x"), "big.txt", 11) }
        // From draft_files/1/2, "../../evil.txt" resolves to draft_files/evil.txt. The assertions
        // below check that no such file appears and that the answer folder stays empty.
        expectIOException { TaskDraftFileProvider().saveDraftFile(1, 2, picked("c.txt", "x"), "../../evil.txt", 1) }
        assertFalse(File(BaseApp.getApplication().filesDir, "draft_files/evil.txt").exists())
        assertTrue(answerDir().list()!!.isEmpty())
    }

    private suspend fun expectIOException(block: suspend () -> Unit) {
        try {
            block()
            fail("IOException expected")
        } catch (expected: IOException) {
        }
    }
}
