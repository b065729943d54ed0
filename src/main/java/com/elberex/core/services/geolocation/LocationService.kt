/*
 * Streams location fixes as a cold Flow. Each collection first checks for fine or coarse
 * permission, then picks whichever of the GPS and network providers are enabled. It registers one
 * listener on all of those providers, with callbacks on the main looper. The flow fails before
 * registering if permission is missing or no provider is on, and it fails on the first mock fix.
 * Cancelling or closing the flow removes the listener.
 */
package com.elberex.core.services.geolocation

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.elberex.core.app.BaseApp
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

@Singleton
class LocationService @Inject constructor() {

    class Location(val latitude: Double, val longitude: Double, val accuracy: Float)

    /** A fix came from a mock location provider. */
    class LocationFakeThrowable : Exception()

    class PermissionDeniedException : Exception()

    /** Neither GPS nor the network location provider is enabled. */
    class GpsDisabledException : Exception()

    /** Fixes from the enabled GPS and network providers while collected; fails as the exceptions above say. */
    @Suppress("DEPRECATION")
    val locationFlow: Flow<Location>
        get() = callbackFlow {
            val context = BaseApp.getApplication()
            /**
             * Either permission is enough, so coarse location alone passes this check.
             */
            val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
            if (!granted) throw PermissionDeniedException()
            val manager = context.getSystemService(LocationManager::class.java)
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { manager.isProviderEnabled(it) }
            if (providers.isEmpty()) throw GpsDisabledException()

            val listener = LocationListener { fix ->
                if (fix.isFromMockProvider) close(LocationFakeThrowable())
                else trySend(Location(fix.latitude, fix.longitude, fix.accuracy))
            }
            /**
             * A 1000 ms minimum interval and a 0 m minimum distance are used. Fixes from both
             * providers reach the same listener, so accuracy can vary from one emission to the
             * next.
             */
            providers.forEach { manager.requestLocationUpdates(it, 1000L, 0f, listener, Looper.getMainLooper()) }
            awaitClose { manager.removeUpdates(listener) }
        }
}
