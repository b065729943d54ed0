package com.elberex.core.utils

object FileUtils {

    /** True for files on the device (a plain path, file:// or content:// uri), false for remote urls. */
    fun isLocal(path: String): Boolean =
        path.startsWith("/") || path.startsWith("file:", ignoreCase = true) || path.startsWith("content:", ignoreCase = true)
}
