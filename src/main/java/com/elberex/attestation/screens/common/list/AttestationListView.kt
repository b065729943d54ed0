/*
 * Shows attestation materials in a swipe-refreshable list built on AndroidListView, with an
 * EmptyFrameView that bindView puts into a skeleton Loading state. The presenter passes rows
 * through setItems, which stops the refresh spinner and gives them to the adapter. hideLoading
 * then switches the frame to its List state.
 */
package com.elberex.attestation.screens.common.list

import android.view.View

import com.elberex.attestation.R
import com.elberex.commonresources.views.EmptyFrameView
import com.elberex.core.bind
import com.elberex.core.data.ComponentData
import com.elberex.core.data.components.ComponentAdapter
import com.elberex.core.view.adapters.materials.LearningProgramMaterialsAdapter
import com.elberex.screens.android.screen.list.AndroidListView

open class AttestationListView : AndroidListView<AttestationListPresenter, ComponentAdapter>() {

    private val emptyFrameView by bind<EmptyFrameView>(R.id.empty_view)

    override fun createAdapter(): LearningProgramMaterialsAdapter {
        return LearningProgramMaterialsAdapter(presenter)
    }

    override fun getLayoutId(): Int {
        return R.layout.screen_attestation_main
    }

    override fun getEmptyViewLayoutId(): Int {
        return R.layout.layout_empty_view
    }

    override fun bindView(view: View) {
        super.bindView(view)
        // Pairs the Loading state with the skeleton layout before switching to Loading, so the
        // first thing shown is that skeleton.
        emptyFrameView.setStateView(EmptyFrameView.State.Loading,
            R.layout.skeleton_materials_list)
        emptyFrameView.state = EmptyFrameView.State.Loading
    }

    override fun isSwipeEnabled(): Boolean {
        return true
    }


    fun setItems(items: List<ComponentData>) {
        // refreshLayout is nullable, so the spinner is stopped only when it exists.
        refreshLayout?.isRefreshing = false

        adapter.setItems(items)
    }

    fun hideLoading() {
        emptyFrameView.state = EmptyFrameView.State.List
    }
}
