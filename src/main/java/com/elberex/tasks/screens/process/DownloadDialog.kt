package com.elberex.tasks.screens.process

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.elberex.tasks.R

/** The file upload progress dialog, shown at once; its cancel button calls [onCancel]. */
class DownloadDialog(context: Context, onCancel: () -> Unit) : AlertDialog(context) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_upload_progress, null)
        view.findViewById<View>(R.id.upload_cancel).setOnClickListener {
            onCancel()
            dismiss()
        }
        setView(view)
        // Back press and outside taps do not close it; only the cancel button does, calling
        // onCancel before dismiss.
        setCancelable(false)
        show()
    }
}
