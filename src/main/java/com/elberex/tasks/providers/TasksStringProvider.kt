package com.elberex.tasks.providers

import com.elberex.core.app.BaseApp
import com.elberex.tasks.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

class TasksStringProvider @Inject constructor() {

    /**
     * Application context, so the provider holds no activity.
     */
    private val context = BaseApp.getApplication()

    /**
     * Read on each access, so a locale change shows up without rebuilding the provider.
     */
    val notEnoughSpaceText: String
        get() = context.getString(R.string.tasks_not_enough_space_text)

    /** When answers may be sent again after the limit of the given type ("day", "week", "month") is reached. */
    fun getRelativeDate(answersLimitType: String): String = context.getString(
        when (answersLimitType) {
            "day" -> R.string.tasks_come_back_tomorrow_text
            "week" -> R.string.tasks_come_back_next_week_text
            "month" -> R.string.tasks_come_back_next_month_text
            else -> R.string.tasks_come_back_later_text
        }
    )

    /**
     * Both values fill the resource's format placeholders, for example 1.5 of 10.0.
     */
    fun getDownloadText(sentMb: Float, totalMb: Float): String =
        context.getString(R.string.tasks_download_mb_text, sentMb, totalMb)

    /** "HH:mm, dd.MM.yyyy" in the device's time zone. */
    fun getDateWithTimeFirst(timeMs: Long): String =
        SimpleDateFormat("HH:mm, dd.MM.yyyy", Locale.getDefault()).format(Date(timeMs))
}
