/*
 * Text view used as a status badge. setStatus picks a background and text colour pair for the
 * status. It then sets a new rounded GradientDrawable as the background, replacing any background
 * set before.
 */
package com.elberex.commonresources.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.elberex.commonresources.data.StatusMaterial
import com.elberex.core.R
import com.elberex.core.providers.CommonResourcesStringProvider

/** A badge whose background and text colours follow a [StatusMaterial]. */
class StatusTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private var stringProvider: CommonResourcesStringProvider? = null

    fun setStringProvider(provider: CommonResourcesStringProvider) {
        stringProvider = provider
    }

    fun setStatus(status: StatusMaterial) {
        // The when is exhaustive over StatusMaterial, so a new status will not compile until it is
        // mapped here.
        val (background, text) = when (status) {
            StatusMaterial.NEW -> R.color.status_new_background to R.color.status_new_text
            StatusMaterial.SUCCESS -> R.color.status_success_background to R.color.status_success_text
            StatusMaterial.ASSIGNED -> R.color.status_assigned_background to R.color.status_assigned_text
        }
        // A new drawable on each call, with the corner radius taken from resources.
        this.background = GradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.status_corner_radius)
            setColor(ContextCompat.getColor(context, background))
        }
        setTextColor(ContextCompat.getColor(context, text))
    }
}
