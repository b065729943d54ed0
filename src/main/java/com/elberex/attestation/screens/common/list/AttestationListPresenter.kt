/*
 * Presenter of the attestation list. It sets the title, then lets ListPresenter drive loading and
 * answers each page request with the full material list from the interactor. On success it fills
 * the view, hides loading and reports the page finished. On error it clears the rows and shows the
 * network empty state. Its MainScope is cancelled on destroy, before the base class tears down.
 */
package com.elberex.attestation.screens.common.list

import android.view.View
import com.elberex.attestation.R
import com.elberex.commonresources.views.EmptyFrameView
import com.elberex.core.data.ComponentData
import com.elberex.core.gone
import com.elberex.core.screens.BaseRouter
import com.elberex.core.services.OnLoadPageFinishCallback
import com.elberex.core.services.repository.runCoroutine
import com.elberex.core.string
import com.elberex.screens.android.screen.list.ListPresenter
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** Loads the materials (one page) on start and on pull to refresh. */
class AttestationListPresenter @Inject constructor() :
    ListPresenter<BaseRouter, AttestationListView, AttestationListInteractor, AttestationListArguments>(),
    CoroutineScope by MainScope() {

    override fun viewCreated() {
        view.setTitle(view.context.string(R.string.attestation_list_title))
        super.viewCreated()
    }

    override fun onLoadPage(page: Int, onLoadCallback: OnLoadPageFinishCallback) {
        // The page number is not used: each request fetches every material, so a refresh replaces
        // all rows.
        runCoroutine<List<ComponentData>> {
            execute { interactor.getMaterials() }
            onSuccess { items, _ ->
                view.setItems(items)
                view.hideLoading()
                onLoadCallback.onLoadPageFinished(true)
            }
            onError {
                // The Network state alone explains the empty screen: old rows and the "no materials" text go.
                view.setItems(emptyList())
                view.root.findViewById<View>(R.id.list_empty).gone()
                view.root.findViewById<EmptyFrameView>(R.id.empty_view).state = EmptyFrameView.State.Network
                onLoadCallback.onLoadPageError()
            }
        }
    }

    override fun destroy() {
        // Cancels this presenter's scope first, so running loads stop before the base class tears
        // down.
        cancel()
        super.destroy()
    }
}
