/*
 * Binds one form field that offers a list of choices, an optional free-text comment and a list of
 * earlier comments, all read from the holder's ComponentData. refreshState fills the comment box
 * and shows or hides the comment frame, the error status and the comments list. It also builds a
 * new ChooserAdapter for the list items, whose selection callback refreshes the comment box, plays
 * haptics and reports "action_chooser_change". The comment box is enabled only while some item
 * carries IsCheckedComponent; until then the clickable frame is shown and reports taps as
 * "action_click_on_disabled_comment". The text watcher writes each edit back into actualData and
 * caps the comment at 1000 characters.
 */
package com.elberex.tasks.screens.process.adapter

import android.animation.LayoutTransition
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elberex.commonresources.views.elberex_edit_text.ElberexEditText
import com.elberex.core.app.BaseApp
import com.elberex.core.data.CommentComponent
import com.elberex.core.data.CommentsListComponent
import com.elberex.core.data.ComponentData
import com.elberex.core.data.IsAllowCommentingComponent
import com.elberex.core.data.IsCheckedComponent
import com.elberex.core.data.IsErrorComponent
import com.elberex.core.data.IsMultipleChoiceComponent
import com.elberex.core.data.ListComponent
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.services.haptics.HapticsService
import com.elberex.core.gone
import com.elberex.core.string
import com.elberex.core.visible
import com.elberex.tasks.R
import com.elberex.tasks.screens.common.ChooserAdapter
import com.elberex.tasks.screens.history_task_detalization.adapter.TaskCommentsAdapter
import com.elberex.viewdsl.DslR
import com.elberex.viewdsl.frame

class FieldMultipleChoiceHolder(
    parent: ViewGroup,
    private val componentClickListener: OnComponentClickListener,
    isTablet: Boolean
) : CommonFieldHolder(
    frame(parent, fieldFrameBuilder(isTablet = isTablet, parent = parent))
) {

    private val title = itemView.findViewById<TextView>(R.id.title)
    private val comment = itemView.findViewById<ElberexEditText>(R.id.edit)
    private val list = itemView.findViewById<RecyclerView>(R.id.list)
    private val frame = itemView.findViewById<FrameLayout>(DslR.idLayout.clickableFrame)
    private val commentFrame = itemView.findViewById<FrameLayout>(DslR.idLayout.commentFrame)
    private val statusFrame = itemView.findViewById<View>(DslR.id.status)
    private val contentLayout = itemView.findViewById<ViewGroup>(DslR.idLayout.contentLayout)
    private val hapticsService: HapticsService = BaseApp.getApplication()
        .getAssembly()
        .getInstance(HapticsService::class.java)

    private val commentsListView: RecyclerView = itemView.findViewById(R.id.comments_list)
    /**
     * Tapping an earlier comment reports "action_scroll_back" with the data bound at the time of
     * the tap.
     */
    private val commentsAdapter = TaskCommentsAdapter(
        onClickListener = {
            componentClickListener.onComponentClick(actualData, "action_scroll_back")
        }
    )

    /**
     * Focusing or leaving the comment is reported as a chooser change, so leaving it saves the
     * comment into the draft.
     */
    private val onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
        componentClickListener.onComponentClick(actualData, "action_chooser_change")
    }

    init {
        contentLayout.layoutTransition = LayoutTransition()
        comment.hint =
            string(R.string.common_comment_placeholder)
        // The comment box starts disabled and dimmed; updateCommentField enables it once the bound
        // list has a checked item.
        comment.setVisibleEnabled(false)
        comment.setAlphaInputLayout(0.5f)
        comment.onFocusChangeListener = onFocusChangeListener

        comment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.also {
                    // Comments are limited to 1000 characters
                    if (it.length > 1000) {
                        // Calling setText here fires onTextChanged again with exactly 1000
                        // characters, which takes the else branch and stores the cut text; pasting
                        // 1200 characters leaves the first 1000 with the cursor at their end. The
                        // local name shadows the field, hence the qualified reference below.
                        val comment = s.take(1000).toString()
                        this@FieldMultipleChoiceHolder.comment.setText(comment)
                        this@FieldMultipleChoiceHolder.comment.setSelection(comment.length)
                    } else {
                        // Each edit under the cap is stored as a CommentComponent on actualData;
                        // if no data is bound yet, the text is not stored.
                        actualData?.apply { +CommentComponent(s.toString()) }
                    }
                }
            }
        })
        frame.setOnClickListener {
            // Taps on the frame are reported only while the comment box is disabled, that is while
            // no item is checked.
            if (!comment.isEnabled) {
                componentClickListener.onComponentClick(
                    actualData,
                    "action_click_on_disabled_comment"
                )
            }
        }
        list.layoutManager = LinearLayoutManager(itemView.context)
        comment.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        commentsListView.adapter = commentsAdapter
        commentsListView.layoutManager = LinearLayoutManager(itemView.context)
    }

    override fun refreshState(actualData: ComponentData) {
        // Setting the text also fires the watcher, which writes the same text back as a
        // CommentComponent.
        actualData.data[CommentComponent::class.java]
            ?.takeIfInstance<CommentComponent>()
            ?.also { comment.setText(it.comment) }
            // A field with no comment clears the box, and takes back the empty one the watcher adds.
            ?: run { comment.setText(""); actualData -= CommentComponent::class.java }

        // The comment frame shows only when IsAllowCommentingComponent is present; the box inside
        // it may still be disabled.
        if (actualData.data[IsAllowCommentingComponent::class.java]
                ?.takeIfInstance<IsAllowCommentingComponent>() == null
        ) {
            commentFrame.gone()
        } else {
            commentFrame.visible()
        }
        if (hasErrors(actualData)) statusFrame.visible() else statusFrame.gone()
        // A new ChooserAdapter is made on every refresh, in multiple-choice mode when
        // IsMultipleChoiceComponent is present. Without a ListComponent, the list adapter and the
        // comment box keep whatever state they had before.
        actualData.data[ListComponent::class.java]
            ?.takeIfInstance<ListComponent>()
            ?.items
            ?.also { items ->
                ChooserAdapter(
                    actualData.data[IsMultipleChoiceComponent::class.java]
                        ?.takeIfInstance<IsMultipleChoiceComponent>() != null,
                    {
                        // On a selection change the comment box is updated first, so its enabled
                        // state follows the new checks before the change is reported.
                        updateCommentField()
                        hapticsService.trigger(itemView)
                        componentClickListener.onComponentClick(actualData, "action_chooser_change")
                    }
                ).also { list.adapter = it }.setItems(items)
                // Called once after binding so a field restored with checked items opens with the
                // comment box enabled.
                updateCommentField()
            }
        title.text = getTitle()

        val commentsList = actualData.data.get(CommentsListComponent::class.java)
            ?.takeIfInstance<CommentsListComponent>()
            ?.items

        // Only a missing CommentsListComponent hides the list; an empty list keeps it visible with
        // no rows.
        if (commentsList == null) {
            commentsListView.visibility = View.GONE
        } else {
            commentsListView.visibility = View.VISIBLE
            commentsAdapter.setItems(commentsList)
        }
    }

    private fun hasErrors(data: ComponentData): Boolean = data.contains(IsErrorComponent)

    private fun updateCommentField() {
        // False when there is no ListComponent or no checked item. With three items of which one
        // holds IsCheckedComponent it is true, so the frame is hidden and the box is enabled.
        val hasCheckedItems = actualData.data
            .get(ListComponent::class.java)
            ?.takeIfInstance<ListComponent>()
            ?.items
            ?.any { it.contains(IsCheckedComponent) } == true
        if (hasCheckedItems) frame.gone() else frame.visible()
        comment.setVisibleEnabled(hasCheckedItems)
    }
}
