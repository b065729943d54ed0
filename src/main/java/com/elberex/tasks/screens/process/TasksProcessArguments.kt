package com.elberex.tasks.screens.process

/** The task to open and, for an answer sent back for refinement, its attempt. */
class TasksProcessArguments(val id: Int, val attemptId: Int?)
