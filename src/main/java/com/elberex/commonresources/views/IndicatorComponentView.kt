/*
 * Draws a filled, anti-aliased circle centred in the padded area, with a diameter equal to that
 * area's smaller side. setStatus maps each status to a colour resource and redraws. A new view
 * starts as COMPLETED.
 */
package com.elberex.commonresources.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.elberex.core.R

/** A solid circle coloured by its [Status]. */
class IndicatorComponentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class Status { COMPLETED, FAILED, CHANGED, CHECKING }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setStatus(Status.COMPLETED)
    }

    fun setStatus(status: Status) {
        paint.color = ContextCompat.getColor(
            context,
            when (status) {
                Status.COMPLETED -> R.color.indicator_completed
                Status.FAILED -> R.color.indicator_failed
                Status.CHANGED -> R.color.indicator_changed
                Status.CHECKING -> R.color.indicator_checking
            }
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        // Example: a 40x30 view with padding 5 on every side gives a 30x20 area, centre (20, 15)
        // and radius 10.
        canvas.drawCircle(paddingLeft + w / 2f, paddingTop + h / 2f, minOf(w, h) / 2f, paint)
    }
}
