/*
 * Saves a taken file into a draft answer and updates that answer's component set to show success
 * or failure. The interactor stores the file and returns its saved path. The path and the file's
 * name and size become the answer's input, the draft field is persisted, and the upload, progress
 * and error markers are cleared. Any thrown error instead adds an error text and both error
 * markers.
 */
package com.elberex.tasks.screens.process

import com.elberex.core.data.ComponentData
import com.elberex.core.data.IsErrorComponent
import com.elberex.core.data.IsFileComponent
import com.elberex.core.data.IsFileErrorComponent
import com.elberex.core.data.IsFileUploaded
import com.elberex.core.data.ProgressDescriptionComponent
import com.elberex.core.data.TypeStringComponent
import com.elberex.core.data.UserInputComponent

internal suspend fun TaskProcessPresenter.saveTakenFile(
    draftId: Int,
    answerId: Int,
    path: String,
    name: String,
    size: Long,
    data: ComponentData
) {
    try {
        val savedPath = interactor.saveDraftFile(
            draftId = draftId,
            answerId = answerId,
            path = path,
            name = name,
            size = size,
        )
        val typeStringComponent = data.data[TypeStringComponent::class.java] as? TypeStringComponent
        // A missing type component gives an empty type, which is still passed to saveDraftField.
        val type = typeStringComponent?.type ?: ""
        data += UserInputComponent(savedPath)
        data += IsFileComponent(name, size)
        // This runs after the input components are added, so if it throws, the catch block still
        // keeps them alongside the error markers.
        interactor.saveDraftField(draftId, answerId, type, savedPath)

        // The markers are cleared only after both interactor calls succeed, so a failure leaves
        // the earlier ones in place.
        data -= IsFileUploaded::class.java
        data -= ProgressDescriptionComponent::class.java
        data -= IsFileErrorComponent
        data -= IsErrorComponent

    } catch (error: Throwable) {
        // Any failure while saving is shown to the user as a lack of storage space
        data += ProgressDescriptionComponent(stringProvider.notEnoughSpaceText)
        data += IsFileErrorComponent
        data += IsErrorComponent
    }
}
