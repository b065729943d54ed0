package com.elberex.tasks.screens.process

/** Event names the task form's inputs carry in their request fields. */
enum class TasksEvent { ValidateField }
