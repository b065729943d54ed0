/*
 * Completes the given deferred with the permission result so a suspended caller can await it;
 * later calls are ignored.
 */
package com.elberex.tasks.screens.process

import kotlinx.coroutines.CompletableDeferred

class LocationGrantedCallback(private val job: CompletableDeferred<Boolean>) : (Boolean) -> Unit {

    override fun invoke(locationGranted: Boolean) {
        job.complete(locationGranted)
    }

}
