/*
 * Validates a typed value against the server and toggles the item's IsErrorComponent, refreshing
 * the item in the view only when that flag actually changes. An empty value skips the server call
 * and only clears an existing error.
 */
package com.elberex.tasks.screens.process

import com.elberex.core.data.ComponentData
import com.elberex.core.data.IsErrorComponent
import com.elberex.core.data.IsSelectedComponent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class InputFieldUpdater(
        private val value: String,
        private val item: ComponentData,
        private val presenter: TaskProcessPresenter,
        private val taskId: Int,
        private val fieldId: Int
) {

    suspend fun run() {

        try {

            if (value.isEmpty()) {

                if (item.contains(IsErrorComponent)) {

                    item -= IsErrorComponent
                    presenter.view.refreshItem(item)

                }

            } else {

                val inputResponse = withContext(Dispatchers.IO) { presenter.interactor.isFieldValid(taskId, fieldId, value) }

                // Error state before the response, compared at the end to decide whether a refresh
                // is needed.
                val isError = item.contains(IsErrorComponent)

                inputResponse.success?.let { if (it == 1) item -= IsErrorComponent }
                // Handled after the success branch, so a response carrying both marks the item as
                // an error; codes other than the three listed still set the flag, just without a
                // toast.
                inputResponse.error?.let {

                    when (it.code) {

                        19001 -> presenter.view.showTaskNotAvailableToast()
                        19002 -> presenter.view.showFieldNotAvailableToast()
                        19009 -> presenter.view.showLimitReachedToast()

                    }

                    item += IsErrorComponent

                }

                if (isError != item.contains(IsErrorComponent)) {

                    item += IsSelectedComponent
                    presenter.view.refreshItem(item)

                }

            }

        } catch (ex: Throwable) {

            ex.printStackTrace()

            // Only HTTP failures mark the field as erroneous; other exceptions are printed and
            // leave the item unchanged.
            if (ex is HttpException) {

                item += IsErrorComponent
                presenter.view.refreshItem(item)

            }

        }

    }

}
