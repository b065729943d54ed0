package com.elberex.core.data.components

import com.elberex.core.data.ComponentData

/**
 * The default argument is for Kotlin callers only; Java callers must pass argument.
 */
interface OnComponentClickListener {
    /** `argument` names the action when an item has several, e.g. "action_scroll_back". */
    fun onComponentClick(item: ComponentData, argument: String? = null)
}
