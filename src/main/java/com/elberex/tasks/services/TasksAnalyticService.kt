/*
 * Turns every app event into a single log line through the private send. Each public method only
 * fixes the event name, and the four that take a title also pass it on as a parameter. No state is
 * kept between calls, so the methods can be called in any order and from any number of places.
 */
package com.elberex.tasks.services

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Stand-in for the analytics service, which is not part of this program: each event is written to
 * the log (tag "TasksAnalytics") with its name and parameters.
 */
@Singleton
class TasksAnalyticService @Inject constructor() {

    /**
     * With no params the line is just the event name. Otherwise each pair prints as key=value,
     * joined by joinToString's default ", ". For example, send("ask_gps_window", "title" to
     * "Shop") logs "ask_gps_window title=Shop". A null value prints as "null".
     */
    private fun send(event: String, vararg params: Pair<String, Any?>) {
        Log.i(TAG, if (params.isEmpty()) event else "$event ${params.joinToString { "${it.first}=${it.second}" }}")
    }

    /**
     * Each sender is an expression body that returns send's Unit. The quoted name is exactly what
     * appears in the log, so renaming one changes the recorded event.
     */
    fun sendTasksOpenEvent() = send("tasks_open")
    fun sendActionFilterFromTaskList() = send("action_filter_from_task_list")
    fun sendTaskDetailsOpenEvent() = send("task_details_open")
    fun sendTasksExpiredLimitOpenEvent() = send("tasks_expired_limit_open")
    fun sendAskGpsWindowEvent(title: String) = send("ask_gps_window", "title" to title)
    fun sendAskGpsCancelEvent(title: String) = send("ask_gps_cancel", "title" to title)
    fun sendAskGpsSwitchonEvent(title: String) = send("ask_gps_switchon", "title" to title)
    fun sendGeolocationFakeEvent(title: String) = send("geolocation_fake", "title" to title)
    fun sendAnswerSendEvent() = send("answer_send")
    fun sendActionSendImprovementAnswer() = send("action_send_improvement_answer")
    fun sendScanOpenClickEvent() = send("scan_open_click")
    fun sendTaskAddToFavoriteAction() = send("task_add_to_favorite")
    /**
     * The six switch-off-GPS senders pair a settings or exit choice with one of three moments: on
     * start, at picture, or while sending.
     */
    fun sendActionSwitchOffGpsOnStartSettingsEvent() = send("action_switch_off_gps_on_start_settings")
    fun sendActionSwitchOffGpsAtPictureSettingsEvent() = send("action_switch_off_gps_at_picture_settings")
    fun sendActionSwitchOffGpsWhileSendingTaskSettingsEvent() = send("action_switch_off_gps_while_sending_task_settings")
    fun sendActionSwitchOffGpsOnStartExitEvent() = send("action_switch_off_gps_on_start_exit")
    fun sendActionSwitchOffGpsAtPictureExitEvent() = send("action_switch_off_gps_at_picture_exit")
    fun sendActionSwitchOffGpsWhileSendingExitEvent() = send("action_switch_off_gps_while_sending_exit")
    fun sendActionAccessDeniedSettingsEvent() = send("action_access_denied_settings")
    fun sendActionAccessDeniedExitEvent() = send("action_access_denied_exit")
    fun sendActionServerNotRespondingWindowEvent() = send("action_server_not_responding_window")
    fun sendActionNoGeolocationDataWindowEvent() = send("action_no_geolocation_data_window")
    fun sendShareClick() = send("share_click")
    fun sendActionClickOnContinueBtn() = send("action_click_on_continue_btn")
    fun sendActionClickOnRestartBtn() = send("action_click_on_restart_btn")
    fun sendActionDraftCreated() = send("action_draft_created")

    private companion object {
        const val TAG = "TasksAnalytics"
    }
}
