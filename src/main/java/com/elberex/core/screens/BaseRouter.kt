/*
 * Navigation helpers a screen's presenter uses through its ScreenHost, which must be set before
 * any call. Commands run against that host. Links, PDFs and images open through openFile in an
 * outside viewer app.
 */
package com.elberex.core.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.elberex.commonresources.data.api.Image
import com.elberex.core.R
import com.elberex.screens.ScreenHost
import java.io.File

/** Navigation of a screen; [host] is set by the host when the screen is pushed. */
open class BaseRouter {
    lateinit var host: ScreenHost

    fun navigate(command: Command) = command.execute(host)

    fun back() = host.back()

    /** Opens a web address, a content URI or a local file with the system viewer. */
    fun openLink(url: String) = openFile(host, url, null)

    fun shareLink(text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        host.activity.startActivity(Intent.createChooser(intent, null))
    }

    companion object {
        fun toPdfScreen(path: String) = Command { openFile(it, path, "application/pdf") }

        fun toFullImageScreen(image: Image) = Command { host -> image.url?.let { openFile(host, it, "image/*") } }

        private fun openFile(host: ScreenHost, path: String, type: String?) {
            val activity = host.activity
            // A path starting with "/" is taken as a local file and turned into a content URI
            // under the package name plus ".files"; anything else, such as a web address, is
            // parsed as it is.
            val uri = if (path.startsWith("/")) {
                FileProvider.getUriForFile(activity, "${activity.packageName}.files", File(path))
            } else {
                Uri.parse(path)
            }
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type ?: activity.contentResolver.getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.router_no_viewer, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
