/*
 * A MaterialButton subclass with no added behaviour, usable from XML through the two-argument
 * constructor.
 */
package com.elberex.core.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

class ElberexButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MaterialButton(context, attrs)
