/*
 * Binds one task row to a ComponentData by showing or hiding views according to which components
 * the data carries. The constructor looks up the status badge, title, description, continue prompt
 * and points views once, then sets the badge's fixed text and wires the row click. refreshState is
 * called per bind and only switches visibility and text. The click reports the holder's actualData
 * at click time, so the listener gets whatever data was bound last.
 */
package com.elberex.tasks.screens.tasks.adapter

import android.view.View
import android.widget.TextView
import com.elberex.commonresources.data.StatusMaterial
import com.elberex.commonresources.views.StatusTextView
import com.elberex.core.gone
import com.elberex.core.string
import com.elberex.core.quantityString
import com.elberex.core.toSimpleMarkDown
import com.elberex.core.visible
import com.elberex.core.data.ChildIdComponent
import com.elberex.core.data.ComponentData
import com.elberex.core.data.DescriptionComponent
import com.elberex.core.data.IsNewComponent
import com.elberex.core.data.PointsFromMaxPointsComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.components.ComponentHolder
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.providers.CommonResourcesStringProvider
import com.elberex.tasks.R

class TaskHolder(itemView: View, clickListener: OnComponentClickListener) : ComponentHolder(itemView) {

    private val status = itemView.findViewById<StatusTextView>(R.id.status)
    private val title = itemView.findViewById<TextView>(R.id.title)
    private val description = itemView.findViewById<TextView>(R.id.description)
    private val continueText = itemView.findViewById<TextView>(R.id.continue_text)
    private val points = itemView.findViewById<StatusTextView>(R.id.points)

    init {
        val context = itemView.context
        status.setStringProvider(CommonResourcesStringProvider(context))
        itemView.setOnClickListener { clickListener.onComponentClick(actualData) }
        // Badge text and NEW styling are set once here because refreshState only toggles the
        // badge's visibility, so every visible badge looks the same.
        status.text = context.string(R.string.common_new_neuter_gen_status_text)
        status.setStatus(StatusMaterial.NEW)
    }

    override fun refreshState(actualData: ComponentData?) {
        // Null data leaves every view exactly as the previous bind left it.
        actualData?.let { data ->
            val pointsComp = data.data[PointsFromMaxPointsComponent::class.java] as? PointsFromMaxPointsComponent

            if (pointsComp != null) {
                // maxPoints picks the plural form and also fills it; for example, 5 selects the
                // form for 5 and prints 5. Earned points are not shown.
                points.text = quantityString(R.plurals.common_point_number_text, pointsComp.maxPoints, pointsComp.maxPoints)
                points.visibility = View.VISIBLE
            } else {
                points.visibility = View.GONE
            }

            if (data.data[IsNewComponent::class.java] is IsNewComponent) {
                status.visible()
            } else {
                status.gone()
            }

            // A missing TitleComponent sets the text to null, which clears a recycled row's old
            // title.
            title.text = (data.data[TitleComponent::class.java] as? TitleComponent)?.title

            // A ChildIdComponent swaps the description for the continue prompt. Otherwise the
            // description is rendered as simple markdown, falling back to an empty string so that
            // stale text is not kept.
            if (data.data[ChildIdComponent::class.java] is ChildIdComponent){
                description.gone()
                continueText.visible()
            } else {
                description.visible()
                continueText.gone()
                description.toSimpleMarkDown(
                    text = (data.data[DescriptionComponent::class.java] as? DescriptionComponent)?.description ?: ""
                )
            }

        }
    }
}
