package com.elberex.tasks.screens.filter

import androidx.appcompat.widget.Toolbar
import androidx.appcompat.view.menu.MenuBuilder
import com.elberex.app.AppHarness
import com.elberex.app.MainActivity
import com.elberex.app.StubServerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class TasksFilterTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun explore() {
        val activity = AppHarness.launch()
        val root = activity.window.decorView
        println("LIST " + AppHarness.texts(root))
        menu(activity, "Filter")
        AppHarness.settle(activity)
        println("FILTER " + AppHarness.texts(root))
        AppHarness.click(root, "Surveys")
        AppHarness.click(root, "Apply")
        AppHarness.settle(activity)
        println("FILTERED " + AppHarness.texts(root))
        println("CLEAR visible " + toolbar(activity).menu.getItem(1).isVisible)
        menu(activity, "Clear filter")
        AppHarness.settle(activity)
        println("CLEARED " + AppHarness.texts(root))
        AppHarness.click(root, AppHarness.texts(root).first { it.contains("improvement") || it.contains("answer") })
        AppHarness.settle(activity)
        println("IMPROVEMENT " + AppHarness.texts(root))
        AppHarness.click(root, "Display report")
        AppHarness.settle(activity)
        println("TASK " + AppHarness.texts(root))
    }

    private fun toolbar(activity: MainActivity) = AppHarness.find(activity.window.decorView) { it is Toolbar && it.isShown } as Toolbar

    private fun menu(activity: MainActivity, title: String) {
        val menu = toolbar(activity).menu as MenuBuilder
        menu.performItemAction((0 until menu.size()).map(menu::getItem).first { it.title == title }, 0)
    }
}
