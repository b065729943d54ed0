/*
 * Shows a paged list of tasks grouped under their categories, with a category filter and draft
 * markers. onRefresh reloads categories into categoriesById and the filter, then hands over to the
 * base list refresh. onLoadPage fetches drafts and one page of tasks, appends each task to its
 * category's ListComponent, and passes the filtered categories to the view. lastFilterArguments
 * holds the filter as it was when the filter screen opened, so showed can tell whether the user
 * changed it and must reload.
 */
package com.elberex.tasks.screens.tasks

import com.elberex.core.app.BaseApp
import com.elberex.core.data.AdapterPositionComponent
import com.elberex.core.data.ChildIdComponent
import com.elberex.core.data.ComponentData
import com.elberex.core.data.IdComponent
import com.elberex.core.data.IsNewComponent
import com.elberex.core.data.ListComponent
import com.elberex.core.data.ParentIdComponent
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.events.AppEventBus
import com.elberex.core.events.CoreEvents
import com.elberex.core.experemental.screens.notification.CommonMessage
import com.elberex.core.getModuleConfiguration
import com.elberex.core.providers.filter.FilterController
import com.elberex.core.providers.filter.FilterOption
import com.elberex.core.providers.filter.components.CategoryComponentFilter
import com.elberex.core.screens.BaseRouter
import com.elberex.core.services.OnLoadPageFinishCallback
import com.elberex.core.services.OnRequestPageListener
import com.elberex.core.services.repository.runCoroutine
import com.elberex.core.showMessage
import com.elberex.screens.android.screen.list.ListPresenter
import com.elberex.tasks.TasksRouter
import com.elberex.tasks.data.api.response.MetaTasks
import com.elberex.tasks.data.model.DraftModel
import com.elberex.tasks.services.CategoriesRepository
import com.elberex.tasks.services.OfflineDraftSaveProvider
import com.elberex.tasks.services.TasksAnalyticService
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

@Suppress("UNCHECKED_CAST")
class TasksPresenter @Inject constructor() :
    ListPresenter<TasksRouter, TasksView, TasksInteractor, TasksArguments>(),
    OnComponentClickListener, CoroutineScope, OnRequestPageListener {

    /**
     * A new Job is created on every read of this property, so each launch gets its own job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + Job()

    /**
     * The pagination total from the last first-page load. A change in it discards the task lists
     * gathered in the categories.
     */
    private var totalCount = 0
    private val appEventBus: AppEventBus =
        BaseApp.getApplication().assembly.getInstance(AppEventBus::class.java)
    private val tasksAnalyticService: TasksAnalyticService =
        BaseApp.getApplication().assembly.getInstance(TasksAnalyticService::class.java)

    private val filterController = FilterController<ComponentData>()
        .apply {
            addFilter(CategoryComponentFilter())
        }

    // Category id -> ComponentData
    private val categoriesById = LinkedHashMap<Int, ComponentData>()
    private val categoriesRepository: CategoriesRepository by lazy {
        BaseApp.getApplication().assembly.getInstance(CategoriesRepository::class.java)
    }

    private val offlineDraftSaveProvider: OfflineDraftSaveProvider by lazy {
        BaseApp.getApplication().assembly.getInstance(OfflineDraftSaveProvider::class.java)
    }

    /**
     * Copy of the filter arguments, taken on opening the filter screen, on detecting a change, and
     * cleared on reset.
     */
    private val lastFilterArguments = ArrayList<FilterOption>()

    override fun viewCreated() {
        super.viewCreated()
        tasksAnalyticService.sendTasksOpenEvent()
    }

    override fun showed() {
        super.showed()
        launch(Dispatchers.IO) {
            appEventBus.fireEvent(CoreEvents.IsNewChanged(getModuleConfiguration().id))
        }

        // A changed filter records the new arguments and reloads everything; otherwise only the
        // view's paging is reset.
        if (isFilterChanged()) {
            tasksAnalyticService.sendActionFilterFromTaskList()
            lastFilterArguments.clear()
            lastFilterArguments.addAll(filterController.arguments)
            onRefresh()
        } else {
            view.resetPage()
        }
    }

    override fun onComponentClick(item: ComponentData, argument: String?) {
        if (interactor.isOnline()) {
            // Only an item with an adapter position loses its new mark and is redrawn. Navigation
            // happens either way, with id 0 when the item has no IdComponent.
            item.get<AdapterPositionComponent>()?.let {
                item -= IsNewComponent
                refreshItem(it.position)
            }

            router.startTaskProcessScreen(item.get<IdComponent>()?.id ?: 0)
        } else {
            view.showNetworkError()
        }
    }

    override fun onRefresh() {
        runCoroutine<Unit> {
            execute {
                val categories = categoriesRepository.fetch().map(categoriesRepository::mapCategoryToComponentData)
                // The map is rebuilt on each refresh. A category without an id goes under key 0,
                // the same key as tasks without a parent id.
                categoriesById.clear()
                categories.forEach { category ->
                    categoriesById[category.get<IdComponent>()?.id ?: 0] = category
                }
                filterController.items = categories
            }
            onCompleted {
                // The base refresh starts only from onCompleted, after the category step.
                super.onRefresh()
            }
        }
    }

    override fun onLoadPage(page: Int, onLoadCallback: OnLoadPageFinishCallback) {
        runCoroutine<Pair<List<ComponentData>, MetaTasks>> {
            execute {
                draftList = interactor.getDraftList()
                interactor.getTasks(page)
            }
            onSuccess { value, code ->
                if (page == 1) {
                    view.setImprovementCount(interactor.getImprovementWidget())
                }
                // Page 0 or 1 counts as a first load. For example, with a stored total of 12 and a
                // response total of 13, every category drops its ListComponent and collects tasks
                // afresh. With an equal total, the old lists stay and pages are merged into them.
                if (page <= 1) {
                    val totalCount = value.second.pagination.totalCount
                    if (this@TasksPresenter.totalCount != totalCount) {
                        categoriesById.forEach {
                            it.value -= ListComponent::class.java
                        }
                        this@TasksPresenter.totalCount = totalCount
                    }
                }
                // Groups the page's tasks by parent category id, keeping their order. A task
                // without a parent goes under 0.
                val dataMap = LinkedHashMap<Int, MutableList<ComponentData>>()
                value.first.forEach { item: ComponentData ->
                    val categoryId = item.get<ParentIdComponent>()?.id ?: 0
                    if (!dataMap.containsKey(categoryId)) {
                        dataMap[categoryId] = ArrayList()
                    }
                    dataMap[categoryId]?.add(item)
                }

                dataMap.forEach {
                    val parentComponent = categoriesById[it.key]
                    // Existing items become an ordered set, and the page's items are added to it.
                    // For example, a category holding [a, b] that receives [b, c] ends up with [a,
                    // b, c] when the two b's are equal. Tasks whose category id is not in
                    // categoriesById are not shown.
                    val list = parentComponent?.get<ListComponent>()?.items?.toMutableSet() ?: LinkedHashSet()
                    parentComponent?.plusAssign(ListComponent((list + it.value).toList()))
                }

                onFilterChanged()

                // data holds only the categories that pass the filter. Each of their tasks is then
                // matched by id against the drafts fetched with this page.
                data = filterController.filteredItems
                data.forEach { item ->
                    item.get<ListComponent>()?.items?.forEach { task ->
                        val draft = draftList.firstOrNull {  task.get<IdComponent>() != null && it.taskId == task.get<IdComponent>()?.id }
                        // A task gains a ChildIdComponent holding the draft id when a matching
                        // draft exists. It loses the component when no draft matches any more.
                        if (task.get<ChildIdComponent>() == null && draft != null) {
                            task += ChildIdComponent(draft.draftId)
                        } else if (task.get<ChildIdComponent>() != null && draft == null) {
                            task -= ChildIdComponent::class.java
                        }
                    }
                }
                view.setData(data)

                // Reports the last page once page reaches pagesCount, e.g. page 3 with 3 pages
                // gives true.
                onLoadCallback.onLoadPageFinished(page >= value.second.pagination.pagesCount)
            }
            onError { error ->
                error.printStackTrace()
                onLoadCallback.onLoadPageError()
                //обработка ошибки сохранения черновика в оффлайн режиме
                if (offlineDraftSaveProvider.isDraftSaved()) {
                    offlineDraftSaveProvider.setIsDraftSaved(false)
                } else {
                    view.showMessage(CommonMessage.error(error))
                }
                // Only a failed first page empties the list; a later one keeps the pages shown.
                if (page <= 1) view.setData(emptyList())
            }
        }
    }

    /**
     * Clearing the snapshot as well keeps the next showed from counting the cleared filter as a
     * change.
     */
    fun onClearFilter() {
        filterController.arguments = emptyList()
        lastFilterArguments.clear()
        onFilterChanged()
        onRefresh()
    }

    private fun onFilterChanged() {
        if (filterController.hasFilters()) {
            view.setFilterActive()
        } else {
            view.setFilterNormal()
        }
    }

    fun onFilterClick() {
        lastFilterArguments.clear()
        lastFilterArguments.addAll(filterController.arguments)
        router.startFilterScreen(filterController)
    }

    /**
     * Order is ignored: arguments [A, B] against a snapshot [B, A] count as unchanged, while a
     * different size or any missing argument counts as a change.
     */
    private fun isFilterChanged(): Boolean {
        return filterController.arguments.size != lastFilterArguments.size || !lastFilterArguments.containsAll(filterController.arguments)
    }

    fun onImprovementWidgetClick() {
        router.navigate(TasksRouter.navigateToTasksImprovementScreen())
    }

    var data: List<ComponentData> = emptyList()
    var draftList: List<DraftModel> = emptyList()

}
