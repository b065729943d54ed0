/*
 * Two RecyclerView decorations that add spacing given in dp, converted to pixels by screen
 * density. One adds space above every item but the first; the other adds space below the last
 * item.
 */
package com.elberex.tasks.screens.process.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** [dp] of space between neighbouring items. */
class MarginsBetweenItemsItemDecoration(private val dp: Float) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // For example, 8 dp at density 2.0 gives a 16 px top offset. Position 0 and NO_POSITION
        // (-1) get no offset.
        if (parent.getChildAdapterPosition(view) > 0) outRect.top = (dp * view.resources.displayMetrics.density).toInt()
    }
}

/** [dp] of space below the last item. */
class MarginLastItemItemDecoration(private val dp: Float) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position == state.itemCount - 1) {
            outRect.bottom = (dp * view.resources.displayMetrics.density).toInt()
        }
    }
}
