/*
 * Loads the tasks list and a few side values: the improvement count, saved drafts and the
 * connection state. getTasks builds a comma-separated category filter from filterController and
 * requests one page. It maps each TaskDto to a ComponentData row and returns the page's MetaTasks
 * beside the rows.
 */
package com.elberex.tasks.screens.tasks

import com.elberex.core.app.BaseApp
import com.elberex.core.data.ComponentData
import com.elberex.core.data.api.BaseElberexBean
import com.elberex.core.data.DescriptionComponent
import com.elberex.core.data.IdComponent
import com.elberex.core.data.IsNewComponent
import com.elberex.core.data.ParentIdComponent
import com.elberex.core.data.PointsFromMaxPointsComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.providers.filter.FilterController
import com.elberex.core.services.CodeException
import com.elberex.core.services.network.NetworkStateProvider
import com.elberex.screens.types.base.interactor.Interactor
import com.elberex.tasks.data.api.response.MetaTasks
import com.elberex.tasks.data.api.response.TaskDto
import com.elberex.tasks.data.model.DraftModel
import com.elberex.tasks.data.repository.TaskDraftRepository
import com.elberex.tasks.services.TasksApiService
import javax.inject.Inject
import javax.inject.Singleton

/** Shared by the tasks list and its filter screen, which hands over the list's [filterController]. */
@Singleton
class TasksInteractor @Inject constructor() : Interactor() {

    private val apiService = BaseApp.getApplication().assembly.getInstance(TasksApiService::class.java)
    private val networkStateProvider = BaseApp.getApplication().assembly.getInstance(NetworkStateProvider::class.java)
    /**
     * Resolved lazily, on the first getDraftList call.
     */
    private val draftRepository by lazy { BaseApp.getApplication().assembly.getInstance(TaskDraftRepository::class.java) }

    /** The list's category filter; its chosen categories limit the tasks requested. */
    var filterController: FilterController<ComponentData>? = null

    suspend fun getTasks(page: Int): Pair<List<ComponentData>, MetaTasks> {
        // With no controller or no chosen categories this is null, not an empty string. Categories
        // 3 and 7 give "3,7".
        val categoryIds = filterController?.arguments?.takeIf { it.isNotEmpty() }?.joinToString(",") { it.id.toString() }
        val tasks = apiService.getTasks(page, categoryIds).successOrThrow()
        return tasks.items.map(::mapTask) to tasks.meta
    }

    private fun mapTask(dto: TaskDto) = ComponentData {
        +IdComponent(dto.id)
        +ParentIdComponent(dto.categoryId)
        +TitleComponent(dto.name)
        +DescriptionComponent(dto.description)
        // Only isNew == 1 marks the task as new.
        if (dto.isNew == 1) +IsNewComponent
        // Rating tasks start at 0 earned of maxPoints, with 0 used when maxPoints is missing.
        // Other tasks get no points.
        if (dto.isRating == 1) +PointsFromMaxPointsComponent(0, dto.maxPoints ?: 0)
    }

    /** The number of answers sent back for improvement. */
    suspend fun getImprovementWidget(): Int = apiService.getImprovementCount().successOrThrow().count

    suspend fun getDraftList(): List<DraftModel> = draftRepository.getDraftsList()

    fun isOnline(): Boolean = networkStateProvider.isConnected()
}

/**
 * Returns success, or throws a CodeException with the error's code and message. The code is 0 when
 * the body carries no error.
 */
internal fun <S> BaseElberexBean<S, *>.successOrThrow(): S = success ?: throw CodeException(error?.code ?: 0, error?.message)
