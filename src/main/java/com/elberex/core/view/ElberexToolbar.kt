/*
 * An AppCompat Toolbar subclass with no added behaviour, inflatable from XML.
 */
package com.elberex.core.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

class ElberexToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Toolbar(context, attrs)
