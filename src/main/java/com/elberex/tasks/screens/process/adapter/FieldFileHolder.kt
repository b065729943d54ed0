/*
 * Binds a file-upload field row with two states. With no file it shows an add-file icon; with a
 * file URL it shows a preview or document placeholder and a line with the file name or its
 * extension and size. Tapping the row asks the listener to add or replace a file, depending on
 * whether input is empty, and then calls clearError, which strips IsFileErrorComponent before
 * delegating to the base class. refreshState first resets colours, text appearance, tint and
 * visibility, because a holder is rebound to other data. It then applies the file state, the error
 * state and the comments list in that order, so later steps override earlier ones.
 */
package com.elberex.tasks.screens.process.adapter

import android.animation.LayoutTransition
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elberex.commonresources.data.api.Image
import com.elberex.commonresources.views.ElberexImageComponentView
import com.elberex.core.app.BaseApp
import com.elberex.core.data.CommentsListComponent
import com.elberex.core.data.ComponentData
import com.elberex.core.data.DescriptionComponent
import com.elberex.core.data.IsErrorComponent
import com.elberex.core.data.IsFileComponent
import com.elberex.core.data.IsFileErrorComponent
import com.elberex.core.data.ProgressDescriptionComponent
import com.elberex.core.data.TypeStringComponent
import com.elberex.core.data.UserInputComponent
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.gone
import com.elberex.core.isImage
import com.elberex.core.string
import com.elberex.core.utils.FileSizeUtils
import com.elberex.core.utils.FileUtils
import com.elberex.core.visible
import com.elberex.tasks.R
import com.elberex.tasks.providers.TasksStringProvider
import com.elberex.tasks.screens.history_task_detalization.adapter.TaskCommentsAdapter
import com.elberex.viewdsl.DslR
import com.elberex.viewdsl.frame

class FieldFileHolder(
    parent: ViewGroup,
    componentClickListener: OnComponentClickListener,
    isTablet: Boolean
) : CommonFieldHolder(parent.frame(fieldFileFrame(isTablet))) {

    private val stringProvider = BaseApp.getApplication().assembly.getInstance(TasksStringProvider::class.java)

    private val image: ElberexImageComponentView = itemView.findViewById(R.id.image)
    private val bottomContainer: ViewGroup = itemView.findViewById(R.id.bottom_container)
    /**
     * Looked up inside bottomContainer because topContainer holds another view with the same
     * title_caption id, which is used for titleFile.
     */
    private val hint: TextView = bottomContainer.findViewById(R.id.title_caption)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val topContainer = itemView.findViewById<LinearLayout>(R.id.text_top_container)
    private val titleFile: TextView = topContainer.findViewById(R.id.title_caption)
    private val fileName: TextView = topContainer.findViewById(R.id.title)
    private val line: TextView = itemView.findViewById(R.id.line)
    private val statusFrame = itemView.findViewById<View>(DslR.id.status)
    private val contentLayout = itemView.findViewById<ViewGroup>(DslR.idLayout.contentLayout)

    private val commentsListView = itemView.findViewById<RecyclerView>(R.id.comments_list)

    /**
     * The callback is built with this holder, so comment actions can be tied back to this row.
     */
    private val commentsAdapter = TaskCommentsAdapter(fieldFileCommentsAdapterCallback(componentClickListener = componentClickListener, fieldFileHolder = this))

    init {
        itemView.setOnClickListener {
            // isNullOrEmpty treats both a missing UserInputComponent and an empty input as "no
            // file yet", which selects "action_add_file".
            if (actualData.component<UserInputComponent>()?.input.isNullOrEmpty()) {
                componentClickListener.onComponentClick(
                    actualData,
                    "action_add_file"
                )
            } else {
                componentClickListener.onComponentClick(
                    actualData,
                    "action_replace_file"
                )
            }
            clearError()
        }

        commentsListView.adapter = commentsAdapter
        commentsListView.layoutManager = LinearLayoutManager(itemView.context)
    }

    override fun refreshState(actualData: ComponentData) {
        // A fresh LayoutTransition animates the visibility changes made below inside
        // contentLayout.
        contentLayout.layoutTransition = LayoutTransition()
        titleFile.setTextColor(ContextCompat.getColor(itemView.context, R.color.section_text))
        hint.setTextColor(ContextCompat.getColor(itemView.context, R.color.section_text))
        line.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.divider))
        title.text = getTitle()
        TextViewCompat.setTextAppearance(titleFile, R.style.Title)
        fileName.visibility = View.GONE
        hint.text = actualData.component<DescriptionComponent>()?.description
        // Only the exact type string "image" selects the image placeholder text; any other value
        // or a missing type counts as a file.
        val isImage = actualData.component<TypeStringComponent>()?.type == "image"
        titleFile.text = string(if (isImage) R.string.common_image_placeholder else R.string.common_file_placeholder)
        titleFile.maxLines = 1
        ImageViewCompat.setImageTintList(image, null)
        val url = actualData.component<UserInputComponent>()?.input ?: ""
        // The two flags are mutually exclusive: an error with the file-error marker recolours the
        // row, and an error without it shows the status frame instead. With no IsErrorComponent,
        // both flags are false.
        val hasError = hasErrors(actualData) && actualData.contains(IsFileErrorComponent)
        val hasClearError =
            hasErrors(actualData) && !actualData.contains(IsFileErrorComponent)
        val fileComponent = actualData.component<IsFileComponent>()
        var name = fileComponent?.name ?: ""
        if (url.isNotEmpty()) {
            // The extension is whatever follows the last dot, cut at any "?"; "a.pdf?x=1" gives
            // "pdf". A name without a dot is returned whole, so "report" gives "report".
            val extension = getExtension(name)
            if (extension.isImage()) {
                image.placeholderRes = R.drawable.ic_material_image_bg_light
                image.setImage(Image(url))
            } else {
                image.placeholderRes = R.drawable.ic_material_document_bg_light
                // The cast to Image? selects the setImage overload that takes an Image, so a
                // non-image file gets no preview.
                image.setImage(null as Image?)
            }
            fileName.visibility = View.VISIBLE
            fileName.maxLines = 1
            // Local files show their own name. Remote files show "EXT" plus a readable size, and a
            // missing size counts as 0 bytes.
            if (FileUtils.isLocal(url)) {
                fileName.text = fileComponent?.name
            } else {
                val size = FileSizeUtils.readableFileSizeAdvertised(
                    fileComponent?.size ?: 0L
                )
                fileName.text =
                    itemView.context.getString(R.string.common_s_file_d_mb_text, extension.uppercase(), size)

            }
            // In the file state the label becomes a caption, but the error branch below resets it
            // to Title.
            TextViewCompat.setTextAppearance(titleFile, R.style.Caption)
        } else {
            fileName.visibility = View.GONE
            image.setImage(R.drawable.ic_add_file)
            ImageViewCompat.setImageTintList(
                image,
                ContextCompat.getColorStateList(itemView.context, R.color.selector_file_color)
            )
            TextViewCompat.setTextAppearance(titleFile, R.style.Title)
        }
        // The selected state marks an error on the image, which the selector tint set for the
        // empty state can react to.
        image.isSelected = hasError
        if (hasError) {
            // The appearance is set before the colour because a text appearance can carry its own
            // text colour and would override an earlier setTextColor.
            TextViewCompat.setTextAppearance(titleFile, R.style.Title)
            titleFile.setTextColor(ContextCompat.getColor(itemView.context, R.color.wrong))
            hint.setTextColor(ContextCompat.getColor(itemView.context, R.color.wrong))
            line.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.wrong))
            // The hint switches to the progress description only when one exists; otherwise the
            // field description stays.
            actualData.component<ProgressDescriptionComponent>()?.description?.let {
                hint.text = it
            }
        }
        if (hasClearError) {
            statusFrame.visible()
        } else {
            statusFrame.gone()
        }
        val list =
            actualData.component<CommentsListComponent>()?.items
        // Only a missing component hides the list; an empty list keeps it visible with no items.
        if (list == null) {
            commentsListView.visibility = View.GONE
        } else {
            commentsListView.visibility = View.VISIBLE
            commentsAdapter.setItems(list)
        }
    }

    private fun getExtension(name: String): String =
        name.substringAfterLast(".").substringBefore("?")

    private fun hasErrors(actualData: ComponentData): Boolean =
        actualData.contains(IsErrorComponent)

    override fun clearError() {
        // The file-error marker is removed from the data before the base class clears its own
        // error state.
        actualData -= IsFileErrorComponent
        super.clearError()
    }
}
