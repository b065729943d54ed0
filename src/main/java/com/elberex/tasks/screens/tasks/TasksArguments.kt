package com.elberex.tasks.screens.tasks

/** The tasks list takes no parameters. */
class TasksArguments
