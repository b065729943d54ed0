/*
 * Row holders for the task form. InputFieldHolder handles typed fields, ValueFieldHolder handles
 * date and dropdown fields whose values are picked elsewhere, and TitleHolder shows plain lines.
 * Each holder draws its row from the bound ComponentData in refreshState. It sends user actions to
 * the listener with an action constant from TaskProcessPresenter, which decides what to open.
 * Typed text is written straight into the item, so the presenter reads input from the item itself.
 */
package com.elberex.tasks.screens.process.adapter

import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.elberex.core.data.ComponentData
import com.elberex.core.data.IsErrorComponent
import com.elberex.core.data.IsSelectedComponent
import com.elberex.core.data.ListComponent
import com.elberex.core.data.NumberInputComponent
import com.elberex.core.data.TextInputComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.TypeStringComponent
import com.elberex.core.data.UserInputComponent
import com.elberex.core.data.components.ComponentHolder
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.string
import com.elberex.tasks.R
import com.elberex.tasks.screens.process.TaskProcessPresenter
import com.elberex.viewdsl.DslR

/**
 * A text, number, phone or email field: typing writes UserInputComponent; focus reports
 * ActionEnter, leaving it (or IME done) ActionDone; text fields offer a barcode scan.
 */
class InputFieldHolder(view: View, private val listener: OnComponentClickListener) : CommonFieldHolder(view) {

    private val title: TextView = view.findViewById(R.id.title)
    private val edit: EditText = view.findViewById(R.id.edit)
    private val scan: View = view.findViewById(R.id.scan)
    private val status: View = view.findViewById(DslR.id.status)

    init {
        // Every change writes into the bound item, including the setText done by refreshState, so
        // the item holds what the field shows.
        edit.doAfterTextChanged { actualData += UserInputComponent(it.toString()) }
        // Gaining focus sends ActionEnter and losing it sends ActionDone, so IME done reaches the
        // presenter as ActionDone through the clearFocus below.
        edit.setOnFocusChangeListener { _, hasFocus ->
            listener.onComponentClick(actualData, if (hasFocus) TaskProcessPresenter.ActionEnter else TaskProcessPresenter.ActionDone)
        }
        edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) edit.clearFocus()
            // Returning false leaves the action unconsumed, so the platform's default editor
            // handling still runs.
            false
        }
        scan.setOnClickListener { listener.onComponentClick(actualData, TaskProcessPresenter.ActionScan) }
    }

    override fun refreshState(actualData: ComponentData) {
        val type = actualData.get<TypeStringComponent>()?.type
        // Read before inputType is set: setting it re-sets the shown text, which the watcher writes into the item.
        val input = actualData.get<UserInputComponent>()?.input.orEmpty()
        title.text = getTitle()
        edit.inputType = when (type) {
            "number" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            "phone" -> InputType.TYPE_CLASS_PHONE
            "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        edit.hint = actualData.get<TextInputComponent>()?.name ?: actualData.get<NumberInputComponent>()?.name
        // Text is set only when it differs, so rebinding the same item keeps the cursor and skips
        // a redundant watcher write.
        if (edit.text.toString() != input) edit.setText(input)
        scan.visibility = if (type == "text") View.VISIBLE else View.GONE
        // The status view is the error mark, visible while the item carries IsErrorComponent.
        status.visibility = if (actualData.contains(IsErrorComponent)) View.VISIBLE else View.GONE
    }
}

/**
 * A date field (shows the chosen date, click reports ActionClick) or a dropdown field (shows the
 * selected options' titles, click reports ActionDropdownClick).
 */
class ValueFieldHolder(view: View, listener: OnComponentClickListener) : CommonFieldHolder(view) {

    private val title: TextView = view.findViewById(R.id.title)
    private val value: TextView = view.findViewById(R.id.value)
    private val status: View = view.findViewById(DslR.id.status)

    init {
        value.setOnClickListener {
            listener.onComponentClick(actualData, if (isDate()) TaskProcessPresenter.ActionClick else TaskProcessPresenter.ActionDropdownClick)
            // The error mark is cleared as soon as the field is opened, before any value is
            // picked.
            clearError()
        }
    }

    private fun isDate() = actualData.get<TypeStringComponent>()?.type == "datetime"

    override fun refreshState(actualData: ComponentData) {
        title.text = getTitle()
        // Dates show the stored input. Dropdowns join the selected option titles, e.g. options A
        // and C selected give "A, C". An empty result falls back to a placeholder.
        val text = if (isDate()) actualData.get<UserInputComponent>()?.input.orEmpty()
        else actualData.get<ListComponent>()?.items.orEmpty().filter { it.contains(IsSelectedComponent) }
            .joinToString(", ") { it.get<TitleComponent>()?.title.orEmpty() }
        value.text = text.ifEmpty { string(if (isDate()) R.string.tasks_choose_date_placeholder else R.string.common_choose_placeholder) }
        status.visibility = if (actualData.contains(IsErrorComponent)) View.VISIBLE else View.GONE
    }
}

/** A title line of the form. */
class TitleHolder(view: View) : ComponentHolder(view) {
    /**
     * itemView is cast to TextView, so the title layout's root must be a TextView.
     */
    override fun refreshState(actualData: ComponentData) {
        (itemView as TextView).text = actualData.get<TitleComponent>()?.title
    }
}
