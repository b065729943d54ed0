/*
 * Builds a bottom sheet with one row per configured source and turns the chosen row into a Take
 * passed to onTake. OPEN and REMOVE reach onTake directly. IMAGES and FILES open a system picker,
 * and CAMERA first asks onTake, then captures into a cache file. Each launch registers its own
 * activity-result callback and removes it on the first result. describe reads the file's name and
 * size, and failures arrive as a Take.File carrying the error.
 */
package com.elberex.core.dialogs

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import com.elberex.core.R
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Lets the user pick a file (image or document picker, or camera capture) or act on the
 * attached one; every outcome goes to [onTake].
 */
class SelectFileDialog(val config: Config, private val onTake: (Take) -> Boolean) {

    /**
     * With Config.retake set, rows show retakeLabel; OPEN and REMOVE use the same text either way.
     */
    enum class Type(@StringRes val label: Int, @StringRes val retakeLabel: Int) {
        OPEN(R.string.select_file_open, R.string.select_file_open),
        CAMERA(R.string.select_file_camera, R.string.select_file_camera_retake),
        IMAGES(R.string.select_file_images, R.string.select_file_images_retake),
        FILES(R.string.select_file_files, R.string.select_file_files_retake),
        REMOVE(R.string.select_file_remove, R.string.select_file_remove)
    }

    /**
     * File carries the picked URI as a string, its name, its size and any error; the other cases
     * are requests that onTake carries out itself.
     */
    sealed class Take {
        class File(val path: String, val name: String, val size: Long, val error: Throwable?) : Take()
        object Remove : Take()
        object Open : Take()
        object Camera : Take()
    }

    class Config(val title: String?, val description: String?, val retake: Boolean, val types: List<Type>) {
        class Builder {
            private var title: String? = null
            private var description: String? = null
            private var retake = false
            /**
             * A linked set keeps the order of first calls and drops repeats:
             * camera().images().camera() gives rows CAMERA, IMAGES.
             */
            private val types = linkedSetOf<Type>()

            fun title(title: String?) = apply { this.title = title }
            fun description(description: String?) = apply { this.description = description }

            /** The source rows re-take a file that is already attached. */
            fun retake(retake: Boolean) = apply { this.retake = retake }
            fun open() = apply { types += Type.OPEN }
            fun camera() = apply { types += Type.CAMERA }
            fun images() = apply { types += Type.IMAGES }
            fun files() = apply { types += Type.FILES }
            fun remove() = apply { types += Type.REMOVE }
            fun build() = Config(title, description, retake, types.toList())
        }
    }

    fun onClick(context: Context, type: Type) {
        when (type) {
            Type.OPEN -> onTake(Take.Open)
            Type.REMOVE -> onTake(Take.Remove)
            // GetContent takes one MIME type, while OpenDocument takes an array of them.
            Type.IMAGES -> pick(context, ActivityResultContracts.GetContent(), "image/*")
            Type.FILES -> pick(context, ActivityResultContracts.OpenDocument(), arrayOf("*/*"))
            // Only here does onTake's result matter: false skips the capture.
            Type.CAMERA -> if (onTake(Take.Camera)) takePicture(context)
        }
    }

    fun create(context: Context): Dialog {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_select_file, null)
        view.findViewById<TextView>(R.id.select_file_title).showText(config.title)
        view.findViewById<TextView>(R.id.select_file_description).showText(config.description)
        val rows = view.findViewById<LinearLayout>(R.id.select_file_rows)
        val dialog = BaseBottomSheetDialog.Builder(context).view(view).build()
        config.types.forEach { type ->
            val row = inflater.inflate(R.layout.item_select_file, rows, false) as TextView
            row.setText(if (config.retake) type.retakeLabel else type.label)
            row.setOnClickListener {
                // The sheet is dismissed before the action, so a picker or camera opens over the
                // screen, not over the dialog.
                dialog.dismiss()
                onClick(context, type)
            }
            rows.addView(row)
        }
        return dialog
    }

    private fun TextView.showText(value: String?) {
        text = value
        // A null or empty text hides its view, so an unset title or description takes no space.
        visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun <I> pick(context: Context, contract: ActivityResultContract<I, Uri?>, input: I) {
        // A null URI, from a cancelled pick, calls onTake not at all.
        launch(context, contract, input) { uri -> uri?.let { onTake(describe(context, it)) } }
    }

    private fun takePicture(context: Context) {
        // The cache subfolder is created if needed, and the current time in milliseconds keeps
        // names distinct.
        val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "IMG_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        launch(context, ActivityResultContracts.TakePicture(), uri) { taken ->
            if (taken) onTake(describe(context, uri)) else file.delete()
        }
    }

    private fun <I, O> launch(context: Context, contract: ActivityResultContract<I, O>, input: I, onResult: (O) -> Unit) {
        // The context must be a ComponentActivity; any other context throws ClassCastException
        // before the try below.
        val registry = (context as ComponentActivity).activityResultRegistry
        lateinit var launcher: ActivityResultLauncher<I>
        // The counter gives every launch its own key. The launcher is lateinit so the callback can
        // unregister itself after its single result.
        launcher = registry.register("select_file_${keys.incrementAndGet()}", contract) { result ->
            launcher.unregister()
            onResult(result)
        }
        // A launch failure, such as no app for the intent, is reported as a Take.File with empty
        // path, zero size and the exception.
        try {
            launcher.launch(input)
        } catch (e: RuntimeException) {
            launcher.unregister()
            onTake(Take.File("", "", 0, e))
        }
    }

    /** The picked file's display name and size, or a [Take.File] carrying the error. */
    private fun describe(context: Context, uri: Uri): Take.File = try {
        // A missing or zero-length local file counts as not found.
        if (uri.scheme == "file") {
            val file = File(uri.path.orEmpty())
            if (!file.isFile || file.length() == 0L) throw FileNotFoundException(file.path)
            Take.File(uri.toString(), file.name, file.length(), null)
        } else {
            val projection = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            // A null cursor fails on the non-null assertion and, like every failure here, ends in
            // the catch below.
            context.contentResolver.query(uri, projection, null, null, null)!!.use { cursor ->
                if (!cursor.moveToFirst()) throw FileNotFoundException(uri.toString())
                val name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                val sizeColumn = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)
                // A null size column gives 0, and a null display name falls back to the URI's last
                // path segment.
                val size = if (cursor.isNull(sizeColumn)) 0L else cursor.getLong(sizeColumn)
                Take.File(uri.toString(), name ?: uri.lastPathSegment.orEmpty(), size, null)
            }
        }
    } catch (e: Exception) {
        Take.File(uri.toString(), uri.lastPathSegment.orEmpty(), 0, e)
    }

    private companion object {
        /**
         * Shared by every dialog in the process, so keys never repeat.
         */
        val keys = AtomicInteger()
    }
}
