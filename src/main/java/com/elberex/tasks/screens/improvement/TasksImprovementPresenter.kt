/*
 * Presents the paged list of answers sent back for improvement. ListPresenter asks for each page
 * through onLoadPage. Each result is merged into rows, the presenter's own copy of everything
 * loaded so far, and a snapshot of that copy goes to the adapter. A click opens the row's task
 * with the row's answer as the attempt. Coroutines run in a MainScope that destroy cancels.
 */
package com.elberex.tasks.screens.improvement

import com.elberex.core.data.ComponentData
import com.elberex.core.data.IdComponent
import com.elberex.core.data.ParentIdComponent
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.experemental.screens.notification.CommonMessage
import com.elberex.core.services.OnLoadPageFinishCallback
import com.elberex.core.services.repository.runCoroutine
import com.elberex.core.showMessage
import com.elberex.screens.android.screen.list.ListPresenter
import com.elberex.tasks.R
import com.elberex.tasks.TasksRouter
import com.elberex.tasks.data.api.response.MetaTasks
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

class TasksImprovementPresenter @Inject constructor() :
    ListPresenter<TasksRouter, TasksImprovementView, TasksImprovementInteractor, TasksImprovementArguments>(),
    OnComponentClickListener, CoroutineScope by MainScope() {

    private val rows = ArrayList<ComponentData>()

    override fun viewCreated() {
        view.setTitle(view.context.getString(R.string.tasks_improvement_title))
        super.viewCreated()
    }

    override fun onLoadPage(page: Int, onLoadCallback: OnLoadPageFinishCallback) {
        runCoroutine<Pair<List<ComponentData>, MetaTasks>> {
            execute { interactor.getAnswers(page) }
            onSuccess { (items, meta), _ ->
                if (page == 1) rows.clear()
                // Page 1 clears everything loaded before. The minus drops incoming rows equal to
                // ones already held, so an answer that shifted onto the next page is not listed
                // twice.
                rows.addAll(items - rows.toSet())
                view.adapter.setItems(rows.toList())
                // The last page is reported once page reaches pagesCount, e.g. page 3 of 3, which
                // stops further loads.
                onLoadCallback.onLoadPageFinished(page >= meta.pagination.pagesCount)
            }
            onError { error ->
                onLoadCallback.onLoadPageError()
                view.showMessage(CommonMessage.error(error))
            }
        }
    }

    override fun onComponentClick(item: ComponentData, argument: String?) {
        // Rows without a task id ignore the click.
        val taskId = item.get<ParentIdComponent>()?.id ?: return
        router.startTaskProcessScreen(taskId, attemptId = item.get<IdComponent>()?.id)
    }

    override fun destroy() {
        cancel()
        super.destroy()
    }
}
