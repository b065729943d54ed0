package com.elberex.tasks.data.model

/** One saved answer of a draft; options holds the chosen option ids of choice fields. */
class AnswerDraftModel(
    val id: Int,
    val draftId: Int,
    val answerId: Int,
    val value: String,
    val options: List<Int>,
    val comment: String,
)
