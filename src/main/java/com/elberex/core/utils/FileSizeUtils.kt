package com.elberex.core.utils

import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

object FileSizeUtils {

    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /** The size in decimal units as storage makers advertise them (1 KB = 1000 B), e.g. 1500000 → "1.5 MB". */
    fun readableFileSizeAdvertised(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        // The group is the power of 1000. For 1500000, log10 is about 6.18, so the group is 2
        // (MB). It is capped at TB.
        val group = (log10(bytes.toDouble()) / 3).toInt().coerceAtMost(UNITS.size - 1)
        return DecimalFormat("#,##0.#").format(bytes / 1000.0.pow(group)) + " " + UNITS[group]
    }
}
