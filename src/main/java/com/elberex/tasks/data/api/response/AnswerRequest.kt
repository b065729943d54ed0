package com.elberex.tasks.data.api.response

/** One field's answer as sent: `value` is the text, date or file token; `optionIds` the chosen options. */
class Answer(
    val value: String?,
    val size: Long?,
    val optionIds: List<Int>?,
    val comment: String?,
    val timestamp: Long?,
    val geolocation: Geolocation?
)

/**
 * Both coordinates are nullable. The same type carries the start and send locations in
 * TimeAndLocationRequestPart and AnswersRequest.
 */
class Geolocation(
    val latitude: Double?,
    val longitude: Double?
)

/** Start time (server ms) and the start / send locations of an answer. */
class TimeAndLocationRequestPart(
    val startTime: Long?,
    val startGeolocation: Geolocation?,
    val sendGeolocation: Geolocation?
)

/** Body of POST tasks/{id}/answers: `fields` keyed by field id. */
class AnswersRequest(
    val attemptId: Int?,
    val fields: Map<Int, Answer>,
    val startTime: Long?,
    val startGeolocation: Geolocation?,
    val sendGeolocation: Geolocation?
)
