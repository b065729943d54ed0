/*
 * Edit text whose enabled state and opacity change together. setVisibleEnabled sets both, and
 * setAlphaInputLayout changes the disabled alpha, applying it at once only while the field is
 * disabled.
 */
package com.elberex.commonresources.views.elberex_edit_text

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** An edit text that dims itself to [setAlphaInputLayout]'s alpha while disabled. */
class ElberexEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    /**
     * Half opacity until setAlphaInputLayout changes it.
     */
    private var disabledAlpha = 0.5f

    fun setVisibleEnabled(enabled: Boolean) {
        isEnabled = enabled
        alpha = if (enabled) 1f else disabledAlpha
    }

    fun setAlphaInputLayout(alpha: Float) {
        disabledAlpha = alpha
        if (!isEnabled) this.alpha = alpha
    }
}
