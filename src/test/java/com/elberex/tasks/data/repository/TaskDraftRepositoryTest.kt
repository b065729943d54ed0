/*
 * Tests TaskDraftRepository through the app's real assembly under Robolectric. The tests cover
 * saving and updating drafts, deleting their answers along with them, the age-based purge, and how
 * TaskProcessInteractor saves field answers. repository is a getter, so each use asks the assembly
 * again. Each test first waits for the purge the app starts with, since that purge could otherwise
 * run alongside these writes.
 */
package com.elberex.tasks.data.repository

import com.elberex.app.App
import com.elberex.core.app.BaseApp
import com.elberex.tasks.screens.process.TaskProcessInteractor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskDraftRepositoryTest {

    private val repository: TaskDraftRepository
        get() = BaseApp.getApplication().assembly.getInstance(TaskDraftRepository::class.java)

    /** The purge the app starts with would race the old drafts written here. */
    @Before
    fun awaitStartPurge() = runBlocking { (BaseApp.getApplication() as App).draftsPurge.join() }

    @Test
    fun draftIsSavedUpdatedInPlaceReadBackAndDeletedWithItsAnswers() = runBlocking {
        val now = System.currentTimeMillis()
        // A null draft id creates a new draft. Its id is then read back through getDraft, which
        // looks it up by task id.
        repository.saveDraft(null, 7, "Shelf check", now, 55.7, 37.6, 900L)
        val saved = repository.getDraft(7)!!
        assertEquals(Pair(55.7, 37.6), saved.startGeoposition)
        assertEquals(900L, saved.startTime)

        // Passing the existing draftId updates that row in place: there is still one draft with
        // the same id, now holding the new save date and start position.
        repository.saveDraft(saved.draftId, 7, "Shelf check", now + 1_000L, 1.5, 2.5, 950L)
        val updated = repository.getDraft(7)!!
        assertEquals(1, repository.getDraftsList().size)
        assertEquals(saved.draftId, updated.draftId)
        assertEquals(now + 1_000L, updated.saveDate)
        assertEquals(Pair(1.5, 2.5), updated.startGeoposition)

        repository.saveField(saved.draftId, 3, "text", "hello", emptyList(), "")
        // Deleting the draft also removes its answers, so none remain under its id.
        repository.deleteDraft(saved.draftId)
        assertNull(repository.getDraft(7))
        assertTrue(repository.getAnswersDraftList(saved.draftId).isEmpty())
    }

    @Test
    fun draftsOlderThanDaysForStoreArePurgedWithTheirAnswers() = runBlocking {
        val now = System.currentTimeMillis()
        // The save date is set one day beyond DAYS_FOR_STORE days ago, which puts it outside the
        // storage window.
        val old = now - (TaskDraftRepository.DAYS_FOR_STORE + 1) * 24 * 60 * 60 * 1000L
        repository.saveDraft(null, 1, "Old", old, 0.0, 0.0, 0L)
        repository.saveDraft(null, 2, "Fresh", now, 0.0, 0.0, 0L)
        val oldId = repository.getDraft(1)!!.draftId
        repository.saveField(oldId, 4, "text", "stale", emptyList(), "")

        // deleteOldDraft removes the old draft together with its answer, and keeps the fresh
        // draft.
        repository.deleteOldDraft()

        assertNull(repository.getDraft(1))
        assertNotNull(repository.getDraft(2))
        assertTrue(repository.getAnswersDraftList(oldId).isEmpty())
    }

    @Test
    fun choiceAnswerKeepsOptionsAndCommentAndAnEmptiedFieldDeletesItsRow() = runBlocking {
        val interactor = TaskProcessInteractor()
        // The interactor creates the draft for task 5 and returns it, and its draftId keys the
        // fields saved below.
        val draftId = interactor.saveDraft(5, taskTitle = "Survey")!!.draftId

        interactor.saveDraftField(draftId, 11, "multiple_choice", "", listOf(3, 7), "near the door")
        interactor.saveDraftField(draftId, 12, "text", "first")
        // A second save for answer 12 replaces the first, so each answer id keeps a single row.
        interactor.saveDraftField(draftId, 12, "text", "second")
        val fields = interactor.getDraftFields(draftId).associateBy { it.answerId }
        assertEquals(listOf(3, 7), fields.getValue(11).options)
        assertEquals("near the door", fields.getValue(11).comment)
        assertEquals("second", fields.getValue(12).value)
        assertEquals(2, fields.size)

        // Saving an empty value removes the row for answer 12, leaving only 11.
        interactor.saveDraftField(draftId, 12, "text", "")
        assertEquals(listOf(11), interactor.getDraftFields(draftId).map { it.answerId })

        // a choice stored with no options reads back with none
        repository.saveField(draftId, 13, "multiple_choice", "", emptyList(), "only a comment")
        assertEquals(emptyList<Int>(), interactor.getDraftFields(draftId).single { it.answerId == 13 }.options)
    }
}
