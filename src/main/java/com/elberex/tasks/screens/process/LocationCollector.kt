/*
 * Keeps the most accurate location emitted so far in the shared reference and ends collection by
 * throwing ContinueThrowable once accuracy falls below GeoMinAccuracyMeters.
 */
package com.elberex.tasks.screens.process

import com.elberex.core.services.geolocation.LocationService

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.FlowCollector

class LocationCollector(private val location: AtomicReference<LocationService.Location?>) : FlowCollector<LocationService.Location> {

    override suspend fun emit(value: LocationService.Location) {

        // With no stored fix the bound is Float.MAX_VALUE, so the first emission is always kept.
        if (value.accuracy < (location.get()?.accuracy ?: Float.MAX_VALUE)) {
            location.set(value)
        }
        // Stop collecting once the fix is accurate enough
        if (value.accuracy < TaskProcessPresenter.GeoMinAccuracyMeters)
            throw TaskProcessPresenter.ContinueThrowable()

    }

}
