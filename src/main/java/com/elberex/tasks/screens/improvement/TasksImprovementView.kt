/*
 * Android list view for the improvement screen, with swipe enabled and its own empty layout. Every
 * row is an AnswerHolder. Each holder reads the row's components in refreshState and forwards taps
 * to the presenter, which the adapter takes as its click listener.
 */
package com.elberex.tasks.screens.improvement

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elberex.core.app.BaseApp
import com.elberex.core.data.ComponentData
import com.elberex.core.data.PointsFromMaxPointsComponent
import com.elberex.core.data.TimestampComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.TypeStringComponent
import com.elberex.core.data.components.ComponentAdapter
import com.elberex.core.data.components.ComponentHolder
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.string
import com.elberex.screens.android.screen.list.AndroidListView
import com.elberex.screens.types.base.presenter.Presenter
import com.elberex.tasks.R
import com.elberex.tasks.providers.TasksStringProvider
import javax.inject.Inject

class TasksImprovementView @Inject constructor() :
    AndroidListView<TasksImprovementPresenter, TasksImprovementView.Adapter>() {

    override fun createAdapter() = Adapter(presenter)

    override fun getEmptyViewLayoutId(): Int = R.layout.tasks_improvement_empty

    override fun isSwipeEnabled(): Boolean = true

    class Adapter(private val listener: OnComponentClickListener) : ComponentAdapter() {
        /**
         * The view type is ignored, so every row uses the same layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, type: Int, presenter: Presenter<*, *, *, *>) =
            AnswerHolder(inflateView(parent, R.layout.item_task_improvement), listener)
    }

    /** Task name, answer status, the date it was sent and its points. */
    class AnswerHolder(itemView: View, listener: OnComponentClickListener) : ComponentHolder(itemView) {
        private val title = itemView.findViewById<TextView>(R.id.title)
        private val status = itemView.findViewById<TextView>(R.id.status)
        private val date = itemView.findViewById<TextView>(R.id.description)
        private val points = itemView.findViewById<TextView>(R.id.points)
        private val stringProvider = BaseApp.getApplication().assembly.getInstance(TasksStringProvider::class.java)

        init {
            // actualData is read at tap time, so the listener gets the item the holder is bound to
            // at that moment, not the one it had when created.
            itemView.setOnClickListener { listener.onComponentClick(actualData) }
        }

        override fun refreshState(actualData: ComponentData) {
            title.text = actualData.get<TitleComponent>()?.title
            val type = actualData.get<TypeStringComponent>()?.type
            // The status "refinement" is shown as the localized needs-improvement text. Any other
            // status string is shown as it comes.
            status.text = if (type == "refinement") string(R.string.common_needs_improvement_status_text) else type
            // A row without a timestamp leaves the date blank.
            date.text = actualData.get<TimestampComponent>()?.let { stringProvider.getDateWithTimeFirst(it.timeMs) }
            val score = actualData.get<PointsFromMaxPointsComponent>()
            // Rows without points, which the interactor gives to non-rating tasks, hide the points
            // view. Otherwise it shows earned of max, e.g. 0 and 10 formatted by
            // tasks_points_of_max_text.
            points.visibility = if (score == null) View.GONE else View.VISIBLE
            points.text = score?.let { string(R.string.tasks_points_of_max_text, it.earnPoints, it.maxPoints) }
        }
    }
}
