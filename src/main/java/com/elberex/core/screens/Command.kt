package com.elberex.core.screens

import com.elberex.screens.ScreenHost

/** A navigation step run against the screen host. */
fun interface Command {
    /**
     * BaseRouter.navigate calls this with the router's host.
     */
    fun execute(host: ScreenHost)
}
