/*
 * Binds a task's description card: the description is rendered as markdown, a maximum-points label
 * and an "answers out of limit" line appear only when their components are present, and the info
 * area is shown or hidden after layout. Clicking the info area sends the holder's current data to
 * the shared listener with "action_show_description". The show/hide decision is deferred to a
 * one-shot global layout listener and then a post. It uses the Boolean that toMarkDown returns, or
 * the presence of an image.
 */
package com.elberex.tasks.screens.process.adapter

import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import com.elberex.commonresources.views.StatusTextView
import com.elberex.core.data.ComponentData
import com.elberex.core.data.DescriptionComponent
import com.elberex.core.data.ImageComponent
import com.elberex.core.data.PointsFromMaxPointsComponent
import com.elberex.core.data.ProgressComponent
import com.elberex.core.data.components.ComponentHolder
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.quantityString
import com.elberex.core.toMarkDown
import com.elberex.tasks.R

class DescriptionHolder(view: View, clickListener: OnComponentClickListener) :
    ComponentHolder(view) {

    private val description by lazy { view.findViewById<TextView>(R.id.description) }
    private val infoLayout by lazy { view.findViewById<View>(R.id.info_layout) }
    private val pointsLayout = view.findViewById<View>(R.id.points_layout)
    private val pointsText = view.findViewById<StatusTextView>(R.id.points)
    private val progressText = view.findViewById<TextView>(R.id.answers_progress)

    init {
        // The lambda reads actualData when the click happens, so it sends whatever data was bound
        // last, not the data present at construction.
        infoLayout.setOnClickListener {
            clickListener.onComponentClick(actualData, "action_show_description")
        }
    }

    override fun refreshState(actualData: ComponentData) {
        // Both a missing component and an image with no size give false, because the nullable
        // chain is compared with == true.
        val hasImage = actualData.component<ImageComponent>()?.image?.hasAnySize() == true
        description.toMarkDown(actualData.component<DescriptionComponent>()?.description ?: "")
        val pointsComponent = actualData.component<PointsFromMaxPointsComponent>()
        if (pointsComponent != null) {
            // maxPoints is both the plural quantity and the format argument, so 5 picks the plural
            // form for 5 and prints 5.
            pointsText.text = quantityString(
                R.plurals.common_point_number_text,
                pointsComponent.maxPoints,
                pointsComponent.maxPoints
            )
            pointsLayout.visibility = View.VISIBLE
        } else {
            pointsLayout.visibility = View.GONE
        }
        // Answers sent out of the task's limit, shown only when the task has one.
        val progress = actualData.component<ProgressComponent>()?.takeIf { it.max > 0 }
        progressText.visibility = if (progress == null) View.GONE else View.VISIBLE
        // toInt drops any fractional part, so progress 2.7 of max 10 is shown as 2 and 10.
        progress?.let { progressText.text = itemView.context.getString(R.string.tasks_answers_progress_text, it.progress.toInt(), it.max.toInt()) }
        // Each refreshState registers a new listener, which is why it must remove itself on its
        // first call.
        description.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first keeps it one-shot, so later layout passes do not
                // re-render the markdown or toggle visibility again.
                description.viewTreeObserver.removeOnGlobalLayoutListener(this)
                description.post {
                    // The markdown is rendered a second time here, and its Boolean result, or
                    // hasImage, decides whether infoLayout is shown.
                    if (
                        description.toMarkDown(
                            actualData.component<DescriptionComponent>()?.description
                                ?: ""
                        ) || hasImage
                    ) {
                        infoLayout.visibility = View.VISIBLE
                    } else {
                        infoLayout.visibility = View.GONE
                    }
                }
            }
        })
    }

}
