package com.elberex.tasks.data.models

/** The task an answer belongs to, as the answer lists show it. */
class TaskModel(
    val id: Int,
    val name: String,
)
