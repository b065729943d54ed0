package com.elberex.tasks.providers

import android.net.Uri
import com.elberex.core.app.BaseApp
import com.elberex.core.getAvailableSpaceOnDevice
import java.io.File
import java.io.IOException
import java.io.InputStream
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
open class TaskDraftFileProvider {

    val context = BaseApp.getApplication()

    companion object {
        const val DIR_NAME_DRAFT_FILES = "draft_files"
    }

    open fun getFreeSpace(): Long = context.getAvailableSpaceOnDevice()

    @Throws(IOException::class)
    open suspend fun saveDraftFile(draftId: Int, answerId: Int, value: String, fileName: String, size: Long): String {
        val contentResolver = context.contentResolver

        // Rejects the copy up front when the reported free space is below the expected size.
        if (getFreeSpace() < size) {
            throw IOException()
        }

        val inputUri = Uri.parse(value)

        // A null stream from the resolver becomes IllegalStateException.
        val inputStream: InputStream = withContext(Dispatchers.IO) { contentResolver.openInputStream(inputUri) }
            ?: throw IllegalStateException()

        val parentDir = File(context.filesDir, "$DIR_NAME_DRAFT_FILES/$draftId").apply {
            mkdirs()
        }

        val draftDir = File(parentDir.path, answerId.toString()).apply {
            // mkdirs returns false when the directory already exists; its files are then removed,
            // so each answer keeps only the newest file.
            if (!mkdirs()) {
                listFiles()?.forEach {
                    it.delete()
                }
            }
        }

        val outFile = File(draftDir.path, fileName)

        inputStream.use { input ->
            if (!isInsideDirectory(draftDir, outFile)) {
                throw IOException()
            }
            outFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        return "file://${outFile.path}"
    }

    open suspend fun deleteDraftAllFiles(draftId: Int) {
        val draftDirectory = File(context.filesDir, "$DIR_NAME_DRAFT_FILES/$draftId")
        if (!draftDirectory.exists()) return

        // Walks two levels, answer directories then their files, because File.delete removes only
        // files and empty directories.
        draftDirectory.listFiles()?.forEach { itemsFolder ->
            itemsFolder.listFiles().forEach { file ->
                file.delete()
            }
            itemsFolder.delete()
        }

        draftDirectory.delete()
    }

    open suspend fun deleteDraftFile(path: String) {
        val draftDirectory = File(context.filesDir, path)
        if (!draftDirectory.exists()) return
        draftDirectory.delete()
    }

    private fun isInsideDirectory(dir: File, file: File): Boolean {
        // The trailing separator stops a sibling that shares the prefix from matching, e.g.
        // directory 5 matching 55.
        val dirPath = dir.canonicalFile.path + File.separator
        return file.canonicalFile.path.startsWith(dirPath)
    }

    fun getFileSize(path: String): Long {
        // File.length returns 0 when the file does not exist.
        return File(path.replace("file://", "")).length()
    }
}
