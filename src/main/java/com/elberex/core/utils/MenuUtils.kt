/*
 * Recolours a menu in place: each item's icon is tinted and its title is rewrapped in a colour
 * span, both in navBarElement.
 */
package com.elberex.core.utils

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.elberex.core.R

object MenuUtils {

    /** Paints every item's icon and title in the toolbar element colour. */
    fun customizeMenuItemsColor(menu: Menu, context: Context) {
        val color = ContextCompat.getColor(context, R.color.navBarElement)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // mutate() stops the tint from spreading to other drawables loaded from the same
            // resource, which otherwise share state.
            item.icon?.let { icon ->
                item.icon = DrawableCompat.wrap(icon.mutate()).also { DrawableCompat.setTint(it, color) }
            }
            item.title?.let { title ->
                item.title = SpannableString(title.toString()).apply {
                    // The span covers the whole title. Converting to String first drops any spans
                    // the title already had.
                    setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }
}
