/*
 * Extends FeatureApi so implementers also supply a repository for task drafts.
 */
package com.elberex.tasks_api

import com.elberex.feature_api.FeatureApi
import com.elberex.tasks.data.repository.TaskDraftRepository

interface TaskFeatureApi : FeatureApi {
    val draftRepository: TaskDraftRepository
}
