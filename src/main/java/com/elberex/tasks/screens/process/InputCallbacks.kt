package com.elberex.tasks.screens.process

import com.elberex.core.data.ComponentData
import com.elberex.core.data.UserInputComponent

/** Puts the picked date into the field, shows it and validates it like typed input. */
internal fun onPickDateCallback(item: ComponentData, presenter: TaskProcessPresenter, date: String) =
    putInput(item, presenter, date)

/** Puts the scanned code into the field, shows it and validates it like typed input. */
internal fun barcodeResultCallback(item: ComponentData, presenter: TaskProcessPresenter, code: String) =
    putInput(item, presenter, code)

/**
 * The value is stored on the item before redrawing and validating, so both see it.
 */
private fun putInput(item: ComponentData, presenter: TaskProcessPresenter, value: String) {
    item += UserInputComponent(value)
    presenter.view.refreshItem(item)
    presenter.onInputField(item)
}
