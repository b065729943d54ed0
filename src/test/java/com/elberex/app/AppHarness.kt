package com.elberex.app

import android.content.Intent
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elberex.stubs.StubServer
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import java.io.File
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the stub server on the sample data for one test, so every test starts from the same state. */
class StubServerRule(private val data: String = "stubs/data/sample.json") : ExternalResource() {
    /**
     * A test may swap in a new server. after() then stops whichever one is current.
     */
    lateinit var server: StubServer

    override fun before() {
        server = StubServer(File(data)).apply { start() }
    }

    override fun after() = server.stop()
}

/** Starts the app the way the launcher does and drives its main looper while the server answers. */
object AppHarness {

    fun launch(intent: Intent = Intent()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle(it) }

    /** Runs the main looper until [done] holds, or until the shown texts stop changing when no condition is given. */
    fun settle(activity: MainActivity, timeoutMs: Long = 8_000, done: (() -> Boolean)? = null): Boolean {
        // Each round advances the main looper 100 ms and sleeps 30 ms of real time, so the server
        // thread can answer. With no condition, it returns after 8 unchanged rounds in a row. It
        // returns false on timeout, and most callers ignore that.
        var last = emptyList<String>()
        var stable = 0
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(30)
            if (done != null) {
                if (done()) return true
            } else {
                val now = texts(activity.window.decorView)
                stable = if (now == last) stable + 1 else 0
                last = now
                if (stable >= 8) return true
            }
        }
        return false
    }

    /** The texts of every shown TextView under [root], top to bottom, left to right. */
    fun texts(root: View): List<String> {
        val found = ArrayList<Pair<IntArray, String>>()
        fun walk(view: View) {
            // isShown checks every ancestor, so hidden subtrees are skipped whole.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) {
                found += IntArray(2).also { view.getLocationOnScreen(it) } to view.text.toString()
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
        // Sorted by y, then by x, on screen. Views at the same spot keep walk order, since the
        // sort is stable.
        return found.sortedWith(compareBy({ it.first[1] }, { it.first[0] })).map { it.second }
    }

    /** Clicks the shown view whose text is [text], or its nearest clickable parent. */
    fun click(root: View, text: String) {
        var view: View? = find(root) { it is TextView && it.isShown && it.text.toString() == text }
            ?: error("no shown view with text '$text' in ${texts(root)}")
        // Climbs to the nearest clickable ancestor. If there is none, view ends up null and the
        // check below fails.
        while (view != null && !view.isClickable) view = view.parent as? View
        checkNotNull(view) { "nothing clickable around '$text'" }.performClick()
    }

    /** Drags [view] down from near its top through the window, as a user pulls to refresh. */
    fun pull(activity: MainActivity, view: View) {
        // Window coordinates, because the events are dispatched through the window's decor view.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        // Down at 10 px below the view's top, moves to 60, 300 and 600, then up at 600. All events
        // share one timestamp and are centred horizontally.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 300f,
            MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f).forEach { (action, dy) ->
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + dy, 0))
        }
        // The spinner's move ends in View.onAnimationEnd (which starts the refresh); Robolectric's animation runner skips it.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }
            .invoke(SwipyRefreshLayout::class.java.getDeclaredField("mCircleView").apply { isAccessible = true }.get(view))
        // Lets the refresh that onAnimationEnd started run to the end.
        settle(activity)
    }

    fun find(root: View, predicate: (View) -> Boolean): View? {
        if (predicate(root)) return root
        // Depth-first, parent before children. The first match wins.
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), predicate)?.let { return it }
        return null
    }
}
