/*
 * Runs the app once under Robolectric as a launcher. System properties choose the screen, the root
 * id and the stub data file. The stub server serves that data while MainActivity is built and
 * settled, and then the shown texts are printed and the window is saved as a PNG. The server is
 * stopped in finally, so it shuts down even if building, settling or drawing throws.
 */
package com.elberex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.elberex.stubs.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test: run by `mvn test -Dtest=StartApp [-Dstart.screen=tasks|attestation|verification_group]
 * [-Dstart.rootId=N] [-Dstart.data=file]`. Starts the stub server, opens MainActivity on that screen, prints
 * the visible texts in screen order and writes target/start-<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class StartApp {

    @Test
    fun start() {
        // A missing property, or one set to a blank value, falls back to the default, so
        // -Dstart.screen= still opens "tasks".
        val screen = System.getProperty("start.screen")?.takeIf { it.isNotBlank() } ?: "tasks"
        val data = System.getProperty("start.data")?.takeIf { it.isNotBlank() } ?: "stubs/data/sample.json"
        val server = StubServer(File(data)).apply { start() }
        try {
            val intent = Intent().putExtra(MainActivity.EXTRA_SCREEN, screen)
                .putExtra(MainActivity.EXTRA_ROOT_ID, System.getProperty("start.rootId")?.toIntOrNull() ?: 0)
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            // With no condition, settle waits up to 10 s, instead of the default 8 s, for the
            // shown texts to stop changing.
            AppHarness.settle(activity, 10_000)
            val decor = activity.window.decorView
            val texts = AppHarness.texts(decor)
            texts.forEach(::println)
            // The NATIVE graphics mode on the class makes draw render real pixels. The decor size
            // follows the w411dp-h891dp qualifiers.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // The target directory must already exist, or outputStream throws.
            File("target/start-$screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.stop()
        }
    }
}
