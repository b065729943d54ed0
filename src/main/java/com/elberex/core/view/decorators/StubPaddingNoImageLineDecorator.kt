/*
 * getItemOffsets reserves divider_line_height below each item the predicate accepts. onDraw fills
 * that strip from the left padding plus divider_line_inset to the right padding edge. Both passes
 * call the same predicate, so it has to answer the same way for a given view in each.
 */
package com.elberex.core.view.decorators

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.R

/**
 * Draws a 1dp line under each item the [predicate] accepts, indented by the padding of a row
 * without an image.
 */
class StubPaddingNoImageLineDecorator(
    context: Context,
    private val predicate: (view: View, parent: RecyclerView) -> Boolean
) : RecyclerView.ItemDecoration() {

    private val height = context.resources.getDimensionPixelSize(R.dimen.divider_line_height)
    private val inset = context.resources.getDimensionPixelSize(R.dimen.divider_line_inset)
    private val paint = Paint().apply { color = ContextCompat.getColor(context, R.color.divider) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (predicate(view, parent)) height else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!predicate(child, parent)) continue
            // Adding translationY keeps the line under its item while the item animates.
            val top = child.bottom + child.translationY
            c.drawRect(
                (parent.paddingLeft + inset).toFloat(), top,
                (parent.width - parent.paddingRight).toFloat(), top + height, paint
            )
        }
    }
}
