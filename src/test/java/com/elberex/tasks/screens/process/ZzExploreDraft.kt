package com.elberex.tasks.screens.process

import com.elberex.app.AppHarness
import com.elberex.app.StubServerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class ZzExploreDraft {
    @get:Rule val stub = StubServerRule()

    @Test
    fun explore() {
        val a = AppHarness.launch()
        println("LIST " + AppHarness.texts(a.window.decorView))
        AppHarness.click(a.window.decorView, "Product survey")
        AppHarness.settle(a)
        println("TASK " + AppHarness.texts(a.window.decorView))
        println("DIALOG " + ShadowDialog.getLatestDialog())
        AppHarness.click(a.window.decorView, "Milk")
        AppHarness.settle(a)
        AppHarness.click(a.window.decorView, "Brands on the shelf")
        AppHarness.settle(a)
        println("DROP " + AppHarness.texts(a.window.decorView))
    }
}
