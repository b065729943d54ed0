package com.elberex.tasks.screens.process

/**
 * The server's time in ms, stamped on a file taken with its location; fails when the server
 * gives none.
 */
internal suspend fun TaskProcessPresenter.timeOnAddFile(): Long =
    interactor.getTimeInMillis().success.timestamp
