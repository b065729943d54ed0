package com.elberex.tasks.screens.process

import com.elberex.app.AppHarness
import com.elberex.app.StubServerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class ZzExploreTask {
    @get:Rule val stub = StubServerRule()

    @Test
    fun explore() {
        val a = AppHarness.launch()
        val r = a.window.decorView
        println("LIST " + AppHarness.texts(r))
        AppHarness.click(r, "Store visit report")
        AppHarness.settle(a)
        println("TASK " + AppHarness.texts(r))
        println("DIALOG " + ShadowDialog.getLatestDialog())
        AppHarness.click(r, "Send")
        AppHarness.settle(a)
        println("SENT " + AppHarness.texts(r) + " toast " + ShadowToast.getTextOfLatestToast())
    }
}
