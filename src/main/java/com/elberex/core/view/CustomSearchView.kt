/*
 * A SearchView whose hint is set from search_view_hint at creation. The hint is set after the
 * superclass has read the XML attributes, so it replaces any hint given there.
 */
package com.elberex.core.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SearchView
import com.elberex.core.R

class CustomSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SearchView(context, attrs) {

    init {
        queryHint = context.getString(R.string.search_view_hint)
    }
}
