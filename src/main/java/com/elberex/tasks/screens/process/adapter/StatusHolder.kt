/*
 * Binds a review result card. The indicator status string drives the status text and indicator,
 * the first entry of the comments list and the description form the reviewer line, and points are
 * shown as earned or maximum. The reviewer comment is clamped to two lines or shown in full. The
 * read-full button toggles IsExpandedComponent on actualData and calls refreshState again, which
 * sets the line limit and button label from that flag. Whether the button shows is decided in a
 * runnable posted to the comment view, from the Boolean that toMarkDown returns and from the
 * expanded flag.
 */
package com.elberex.tasks.screens.process.adapter

import android.view.View
import android.widget.TextView
import com.elberex.commonresources.data.StatusMaterial
import com.elberex.commonresources.views.IndicatorComponentView
import com.elberex.commonresources.views.StatusTextView
import com.elberex.core.data.CommentComponent
import com.elberex.core.data.CommentsListComponent
import com.elberex.core.data.ComponentData
import com.elberex.core.data.DescriptionComponent
import com.elberex.core.data.IndicatorComponent
import com.elberex.core.data.IsExpandedComponent
import com.elberex.core.data.PointsFromMaxPointsComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.components.ComponentHolder
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.gone
import com.elberex.core.quantityString
import com.elberex.core.string
import com.elberex.core.toMarkDown
import com.elberex.core.visible
import com.elberex.tasks.R

class StatusHolder(view: View, clickListener: OnComponentClickListener) :
    ComponentHolder(view) {

    private val reviewerData: TextView = view.findViewById(R.id.reviewer_data)
    private val statusText: TextView = view.findViewById(R.id.status_text)
    private val indicator: IndicatorComponentView = view.findViewById(R.id.indicator)
    private val commentContainer: View = view.findViewById(R.id.comment_layout)
    private val commentTextView: TextView = view.findViewById(R.id.reviewer_comment)
    private val btnReadFull: TextView = view.findViewById(R.id.read_full)
    private val points = itemView.findViewById<StatusTextView>(R.id.points)

    init {
        // Hidden at creation; the runnable posted from refreshState decides its visibility.
        btnReadFull.gone()

        btnReadFull.setOnClickListener {
            // Collapsing also reports "action_scroll_back"; expanding only sets the flag.
            if (actualData.contains(IsExpandedComponent)) {
                actualData.minusAssign(IsExpandedComponent)
                clickListener.onComponentClick(actualData, "action_scroll_back")
            } else {
                actualData.plusAssign(IsExpandedComponent)
            }
            // The comment is rendered here right away; refreshState renders it again later in its
            // posted runnable.
            actualData.data.get(CommentComponent::class.java)
                ?.takeIfInstance<CommentComponent>()?.also {
                    commentTextView.toMarkDown(it.comment)
                }
            // refreshState runs again so the line limit, the button label and its visibility
            // follow the new expanded state.
            refreshState(actualData)
        }
    }

    override fun refreshState(data: ComponentData) {
        val context = itemView.context
        val status = data.data.get(IndicatorComponent::class.java)
            ?.takeIfInstance<IndicatorComponent>()?.status

        val items = data.data.get(CommentsListComponent::class.java)
            ?.takeIfInstance<CommentsListComponent>()?.items ?: emptyList()
        val description = data.data.get(DescriptionComponent::class.java)
            ?.takeIfInstance<DescriptionComponent>()?.description
        val comment = data.data.get(CommentComponent::class.java)
            ?.takeIfInstance<CommentComponent>()?.comment

        // Status strings outside the four known ones, or a missing status, give empty status text.
        statusText.text = when (status) {
            "completed" -> context.string(R.string.common_accepted_status_text)
            "failed" -> context.string(R.string.common_declined_status_text)
            "rejected" -> context.string(R.string.common_needs_improvement_status_text)
            "checking" -> context.string(R.string.common_under_check_text)
            else -> ""
        }
        // Any other or missing status falls back to the COMPLETED indicator, and "rejected" maps
        // to CHANGED.
        indicator.setStatus(
            when (status) {
                "completed" -> IndicatorComponentView.Status.COMPLETED
                "failed" -> IndicatorComponentView.Status.FAILED
                "rejected" -> IndicatorComponentView.Status.CHANGED
                "checking" -> IndicatorComponentView.Status.CHECKING
                else -> IndicatorComponentView.Status.COMPLETED
            }
        )

        // Null parts are dropped and the rest are joined by a newline. With a title and no
        // description the line is just the title; with neither it is empty and hidden.
        listOfNotNull(
            items.firstOrNull()?.data?.get(TitleComponent::class.java)
                ?.takeIfInstance<TitleComponent>()?.title,
            description
        ).joinToString(separator = "\n").also {
            if (it.isEmpty()) {
                reviewerData.gone()
            } else {
                reviewerData.text = it
                reviewerData.visible()
            }
        }

        // This uses plain also rather than ?.also, so the lambda also runs with null and hides the
        // badge.
        data.data.get(PointsFromMaxPointsComponent::class.java)
            ?.takeIfInstance<PointsFromMaxPointsComponent>().also { points ->
                val isCompleted = status == "completed"
                // Hidden when there are no points, or when the status is completed and zero points
                // were earned. For "completed" with 3 earned it shows quantity 3 in SUCCESS style;
                // for any other status with a maximum of 10 it shows quantity 10 in ASSIGNED
                // style.
                if (points == null || (isCompleted && points.earnPoints == 0)) {
                    this.points.visibility = View.GONE
                } else {
                    val pluralsValue = if (isCompleted) points.earnPoints else points.maxPoints
                    this.points.text = quantityString(
                        R.plurals.common_point_number_text,
                        pluralsValue,
                        pluralsValue
                    )
                    if (isCompleted) {
                        this.points.setStatus(StatusMaterial.SUCCESS)
                    } else {
                        this.points.setStatus(StatusMaterial.ASSIGNED)
                    }
                    this.points.visibility = View.VISIBLE
                }
            }

        if (comment != null) {
            commentContainer.visible()
            // A recycled holder takes the line limit and button label of this item's state.
            val isExpanded = data.contains(IsExpandedComponent)
            // Collapsed comments are held to two lines; expanded ones have no limit.
            commentTextView.maxLines = if (isExpanded) Int.MAX_VALUE else 2
            btnReadFull.text = context.getString(if (isExpanded) R.string.common_roll_up_button else R.string.common_review_read_full_button)
            // Runs after the view is laid out and reads the holder's actualData at that time
            // rather than the data parameter. When toMarkDown returns true the button shows. When
            // it returns false or there is no comment, the button shows only while expanded, so an
            // expanded comment can still be collapsed.
            commentTextView.post {
                val actualComment = actualData.data.get(CommentComponent::class.java)
                    ?.takeIfInstance<CommentComponent>()?.comment

                if (actualComment == null || !commentTextView.toMarkDown(actualComment)) {
                    if (actualData.contains(IsExpandedComponent)) {
                        btnReadFull.visible()
                    } else {
                        btnReadFull.gone()
                    }
                } else {
                    btnReadFull.visible()
                }
            }
        } else {
            commentContainer.gone()
        }
    }
}
