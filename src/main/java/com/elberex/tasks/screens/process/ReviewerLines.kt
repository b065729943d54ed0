/*
 * Builds the TitleComponent for each kind of reviewer from string resources. Only the
 * named-reviewer case reads response data; the others ignore their interactor argument.
 */
package com.elberex.tasks.screens.process

import com.elberex.core.app.BaseApp
import com.elberex.core.data.TitleComponent
import com.elberex.tasks.R
import com.elberex.tasks.data.api.response.AnswerDetailResponse

// The reviewer line of an answer's status block (StatusHolder shows the title).

internal fun mapTaskStatusDeletedReviewer(@Suppress("UNUSED_PARAMETER") interactor: TaskProcessInteractor) =
    TitleComponent(BaseApp.getApplication().getString(R.string.tasks_reviewer_deleted_text))

/**
 * When the answer has no reviewer, null goes into the format argument, and string formatting
 * renders it as the text null.
 */
internal fun mapTaskStatusReviewerName(response: AnswerDetailResponse) =
    TitleComponent(BaseApp.getApplication().getString(R.string.tasks_reviewer_name_text, response.answer.reviewer?.name))

internal fun mapTaskStatusAdminReviewer(@Suppress("UNUSED_PARAMETER") interactor: TaskProcessInteractor) =
    TitleComponent(BaseApp.getApplication().getString(R.string.tasks_reviewer_admin_text))

internal fun mapTaskStatusIntegrationReviewer(@Suppress("UNUSED_PARAMETER") interactor: TaskProcessInteractor) =
    TitleComponent(BaseApp.getApplication().getString(R.string.tasks_reviewer_integration_text))
