/*
 * Asks for runtime permissions through the activity result registry with an explicit key, so no
 * contract has to be registered up front. Each call takes a fresh key from a process-wide counter
 * and unregisters its launcher when the result arrives. The receiver must be a ComponentActivity.
 */
package com.elberex.core.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

private val requestCounter = AtomicInteger()

/** Asks for the permissions not yet granted; [callback] gets whether all of them are granted. */
fun Activity.requestPermissions(perms: Array<String>, callback: (Boolean) -> Unit) {
    // When every permission is already held, the callback runs at once and no dialog is launched.
    if (perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        callback(true)
        return
    }
    var launcher: ActivityResultLauncher<Array<String>>? = null
    (this as ComponentActivity).activityResultRegistry.register(
        "core_permissions_${requestCounter.incrementAndGet()}",
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        launcher?.unregister()
        // A permission counts as granted if the result says so or the activity already holds it.
        callback(perms.all { result[it] == true || ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED })
    }.also { launcher = it }.launch(perms)
}
