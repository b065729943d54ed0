package com.elberex.tasks.screens.process.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.tasks.R
import com.elberex.tasks.screens.process.TaskProcessPresenter

/** Fills a row frame with the file / photo field layout. */
fun fieldFileFrame(isTablet: Boolean): FrameLayout.() -> Unit = {
    LayoutInflater.from(context).inflate(R.layout.item_field_file, this, true)
    padSides(isTablet)
}

/** Fills a row frame with the choice field layout (options, comment box, error mark). */
fun fieldFrameBuilder(isTablet: Boolean, parent: ViewGroup): FrameLayout.() -> Unit = {
    LayoutInflater.from(parent.context).inflate(R.layout.item_field_choice, this, true)
    padSides(isTablet)
}

/** Side padding of a field row, wider on tablets. */
private fun FrameLayout.padSides(isTablet: Boolean) {
    // For example, at density 2.0 this gives 32 px on phones and 64 px on tablets. There is no
    // vertical padding.
    val px = ((if (isTablet) 32 else 16) * resources.displayMetrics.density).toInt()
    setPadding(px, 0, px, 0)
}

/** A tap on a file field's comments scrolls back to that field. */
fun fieldFileCommentsAdapterCallback(
    componentClickListener: OnComponentClickListener,
    fieldFileHolder: FieldFileHolder
): () -> Unit = { componentClickListener.onComponentClick(fieldFileHolder.actualData, TaskProcessPresenter.ActionScrollBack) }
