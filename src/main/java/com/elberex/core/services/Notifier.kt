/*
 * Shows a Toast in the given view's context. Length maps to Toast's short and long durations, and
 * the resource overload resolves the text before delegating.
 */
package com.elberex.core.services

import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes

/** Short notices to the user, shown as a Toast. */
object Notifier {

    enum class Length(val toastDuration: Int) {
        SHORT(Toast.LENGTH_SHORT),
        LONG(Toast.LENGTH_LONG)
    }

    fun notify(view: View, text: CharSequence, length: Length) {
        Toast.makeText(view.context, text, length.toastDuration).show()
    }

    fun notify(view: View, @StringRes text: Int, length: Length) {
        notify(view, view.context.getText(text), length)
    }
}
