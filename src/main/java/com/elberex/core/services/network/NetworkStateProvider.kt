/*
 * Reports whether the active network is connected. A missing ConnectivityManager or no active
 * network counts as offline.
 */
package com.elberex.core.services.network

import android.net.ConnectivityManager
import com.elberex.core.app.BaseApp
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NetworkStateProvider @Inject constructor() {

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = BaseApp.getApplication().getSystemService(ConnectivityManager::class.java)
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
