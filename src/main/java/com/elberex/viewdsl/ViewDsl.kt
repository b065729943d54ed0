package com.elberex.viewdsl

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elberex.core.R

/** A FrameLayout in [parent]'s context, sized for a list row (MATCH_PARENT x WRAP_CONTENT), built by [builder]. */
fun frame(parent: ViewGroup, builder: FrameLayout.() -> Unit): View =
    FrameLayout(parent.context).apply {
        // Set before builder runs, so the builder can set margins or replace the params.
        layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        builder()
    }

/**
 * Both frame functions compile to static frame(ViewGroup, Function1) on the JVM. This name keeps
 * them from clashing.
 */
@JvmName("frameIn")
fun ViewGroup.frame(builder: FrameLayout.() -> Unit): View = frame(this, builder)

/** Ids shared by the dsl-built item layouts. */
object DslR {
    // Lower-case names mirror the nested classes of R.
    object id {
        val status = R.id.dsl_status
    }

    object idLayout {
        val contentLayout = R.id.dsl_content_layout
        val clickableFrame = R.id.dsl_clickable_frame
        val commentFrame = R.id.dsl_comment_frame
    }
}
