package com.elberex.core.services

import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** A request body streamed from [openStream] that reports each chunk written to the [listener]. */
class UploadProgressRequestBody(
    private val contentType: MediaType?,
    private val contentLength: Long,
    private val openStream: () -> InputStream,
    private val listener: ProgressListener
) : RequestBody() {

    fun interface ProgressListener {
        /** [bytesSent] bytes were written since the previous call. */
        fun onProgress(bytesSent: Long)
    }

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = contentLength

    override fun writeTo(sink: BufferedSink) {
        // Each writeTo opens and closes a fresh stream. If OkHttp writes the body again, the
        // listener hears about the same bytes again.
        openStream().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                // Reports the chunk size, not a running total, so the listener has to sum.
                listener.onProgress(read.toLong())
            }
        }
    }

    private companion object {
        /**
         * At most 8192 bytes are read per call, so the listener is called at most once per 8192
         * bytes.
         */
        const val BUFFER_SIZE = 8192
    }
}
