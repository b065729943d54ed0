/*
 * Image view that loads an Image off the main thread on a pool of two daemon threads shared by all
 * instances. setImage picks the original url, or else the first non-empty size, and shows the
 * placeholder. It then reads the bytes, decodes them at a power-of-two sample and posts the bitmap
 * back only if the view still wants the same url. Setting a drawable or another image changes
 * source, so late results from earlier loads are dropped.
 */
package com.elberex.commonresources.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.elberex.commonresources.data.api.Image
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Shows [placeholderRes] while an [Image] loads on a background thread from a local path,
 * a file:// or content:// uri, or an http(s) url; the bitmap is sampled down to the view size.
 */
class ElberexImageComponentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    @DrawableRes
    var placeholderRes: Int = 0

    /**
     * Url of the latest request; only a result for this url is applied.
     */
    private var source: String? = null

    fun setImage(image: Image?) {
        // An empty url falls back to the sizes. With neither, only the placeholder stays.
        val url = image?.url?.takeIf { it.isNotEmpty() } ?: image?.sizes?.values?.firstOrNull { it.isNotEmpty() }
        source = url
        setImageResource(placeholderRes)
        url ?: return
        // Before layout, width and height are 0, so half the screen width is used as the target.
        val target = maxOf(width, height).takeIf { it > 0 } ?: resources.displayMetrics.widthPixels / 2
        loader.execute {
            // Any read or decode failure yields null and leaves the placeholder.
            val bitmap = runCatching { decode(read(url), target) }.getOrNull()
            post { if (bitmap != null && source == url) setImageBitmap(bitmap) }
        }
    }

    fun setImage(@DrawableRes res: Int) {
        source = null
        setImageResource(res)
    }

    private fun read(url: String): ByteArray {
        val uri = Uri.parse(url)
        return when (uri.scheme) {
            "http", "https" -> (URL(url).openConnection() as HttpURLConnection).run {
                try {
                    inputStream.use { it.readBytes() }
                } finally {
                    disconnect()
                }
            }
            // A url without a scheme is read as a plain file path.
            null -> File(url).readBytes()
            else -> context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }
    }

    private fun decode(bytes: ByteArray, target: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles the sample while the smaller side, divided by the doubled sample, stays at least
        // target. For 4000x3000 with target 540: 1500 and 750 pass, 375 fails, so the sample is 4
        // and the bitmap is 1000x750.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private companion object {
        /**
         * Daemon threads do not keep the process alive.
         */
        val loader = Executors.newFixedThreadPool(2) { r -> Thread(r, "image-loader").apply { isDaemon = true } }
    }
}
