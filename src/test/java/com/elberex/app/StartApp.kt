package com.elberex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elberex.stubs.StubServer
import java.io.File
import java.time.Duration
import org.junit.Assume
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test: runs only with -Dstart.screen=tasks|attestation|verification_group
 * (-Dstart.rootId, -Dstart.data). Starts the stub server, opens MainActivity on that screen, prints
 * the visible texts in screen order and writes target/start-<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class StartApp {

    @Test
    fun start() {
        val screen = System.getProperty("start.screen")
        Assume.assumeTrue(!screen.isNullOrBlank())
        val data = System.getProperty("start.data")?.takeIf { it.isNotBlank() } ?: "stubs/data/sample.json"
        val server = StubServer(File(data)).apply { start() }
        try {
            val intent = Intent().putExtra(MainActivity.EXTRA_SCREEN, screen)
                .putExtra(MainActivity.EXTRA_ROOT_ID, System.getProperty("start.rootId")?.toIntOrNull() ?: 0)
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val decor = activity.window.decorView
            var texts = emptyList<String>()
            var stable = 0
            val end = System.currentTimeMillis() + 10_000
            while (stable < 10 && System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
                val now = visibleTexts(decor)
                stable = if (now == texts) stable + 1 else 0
                texts = now
            }
            texts.forEach(::println)
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            File("target/start-$screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.stop()
        }
    }

    private fun visibleTexts(root: View): List<String> {
        val found = ArrayList<Pair<IntArray, String>>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) {
                found += IntArray(2).also { view.getLocationOnScreen(it) } to view.text.toString()
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
        return found.sortedWith(compareBy({ it.first[1] }, { it.first[0] })).map { it.second }
    }
}
