/*
 * Builds a bottom sheet with a text body on a plain activity and shows it. It then taps the area
 * around the sheet and expects the dialog to close.
 */
package com.elberex.core.dialogs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.elberex.core.R
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseBottomSheetDialogTest {

    @Test
    fun dialogShowsItsViewAndAnOutsideTapHidesTheSheetAndDismissesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The app theme is applied before the builder uses the activity.
        activity.setTheme(R.style.AppTheme)
        val body = TextView(activity).apply { text = "Pick a file" }
        val dialog = BaseBottomSheetDialog.Builder(activity).view(body).build()
        dialog.show()
        // One second of looper time lets the show run to completion before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(dialog.isShowing)
        assertTrue(body.isShown)

        (body.parent.parent as View).performClick()
        // Two seconds of looper time let the hide run to its end, so the dismissal is complete
        // before isShowing is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(dialog.isShowing)
    }
}
