package com.elberex.tasks.screens.process.adapter

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.elberex.core.data.IsErrorComponent
import com.elberex.core.data.LabelComponent
import com.elberex.core.data.components.ComponentHolder
import com.elberex.tasks.R

/** Base of the form field rows: the field's label as title and clearing its error mark. */
abstract class CommonFieldHolder(view: View) : ComponentHolder(view) {

    /** The label, with a red star when the field is required. */
    fun getTitle(): CharSequence {
        // No label gives an empty title.
        val label = actualData.get<LabelComponent>() ?: return ""
        // A field that is not required shows its label plain.
        if (!label.isRequired) return label.label
        val star = ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.wrong))
        // The span covers both " *" characters.
        return SpannableStringBuilder(label.label).append(" *", star, 0)
    }

    open fun clearError() {
        // The error mark is removed, then this row is redrawn at once.
        actualData -= IsErrorComponent
        refreshState(actualData)
    }
}
