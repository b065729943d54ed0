package com.elberex.tasks.screens.process

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.appcompat.app.AlertDialog
import com.elberex.app.AppHarness
import com.elberex.app.StubServerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class Zz6Explore {
    @get:Rule val stub = StubServerRule()

    @Test
    fun explore() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        println("PROVIDERS " + lm.allProviders + " gps=" + lm.isProviderEnabled("gps") + " net=" + lm.isProviderEnabled("network"))
        val a = AppHarness.launch()
        val r = a.window.decorView
        println("LIST " + AppHarness.texts(r))
        AppHarness.click(r, "Shelf photo")
        AppHarness.settle(a, 3000)
        println("TASK " + AppHarness.texts(r))
        println("DIALOG " + ShadowDialog.getLatestDialog())
        shadowOf(lm).simulateLocation(Location("gps").apply { latitude = 55.7; longitude = 37.6; accuracy = 10f; time = System.currentTimeMillis() })
        AppHarness.settle(a, 3000)
        println("TASK2 " + AppHarness.texts(r))
        val d = ShadowDialog.getLatestDialog()
        println("DIALOG2 " + d + " " + (d?.let { AppHarness.texts(it.window.decorView) }))
        AppHarness.click(r, "Send")
        AppHarness.settle(a, 3000)
        println("SENT " + AppHarness.texts(r))
    }
}
