package com.elberex.tasks.screens.process

import com.elberex.core.services.UploadProgressRequestBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sums the bytes sent of all uploads of one send and shows the percent of [totalSize] and the
 * sent / total megabytes on the main thread of [scope], once per percent step.
 */
internal fun uploadProgressListener(
    totalSize: Long,
    scope: CoroutineScope,
    presenter: TaskProcessPresenter,
    totalSizeMb: Float
): UploadProgressRequestBody.ProgressListener {
    // Captured by the returned listener and shared by every upload that reports to it.
    var sent = 0L
    var shownPercent = -1
    return UploadProgressRequestBody.ProgressListener { bytesSent ->
        sent += bytesSent
        // For example, 500,000 of 2,000,000 bytes gives 25. It is capped at 100 when more is
        // counted than the total, and a total of 0 or less shows 100.
        val percent = if (totalSize > 0) (sent * 100 / totalSize).toInt().coerceAtMost(100) else 100
        // The view is updated only when the percent changes, so at most 101 times per send.
        if (percent != shownPercent) {
            shownPercent = percent
            val sentMb = sent / 1024F / 1024F
            scope.launch {
                presenter.view.setDownloadProgress(percent)
                // The sent megabytes are capped at the total, so the text never shows more sent
                // than total.
                presenter.view.setDownloadText(presenter.stringProvider.getDownloadText(sentMb.coerceAtMost(totalSizeMb), totalSizeMb))
            }
        }
    }
}
