/*
 * Android view of the verification group chooser. It inflates its screen layout and exposes the
 * search field, refresh layout, list, empty view and select button to the presenter. Each one is
 * looked up in the root on first access, so none may be read before the layout is bound.
 */
package com.elberex.authorization.screens.verification.info.group

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elberex.commonresources.views.EmptyFrameView
import com.elberex.core.R
import com.elberex.core.bind
import com.elberex.core.view.CustomSearchView
import com.elberex.screens.android.AndroidView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class SelectVerificationGroupView : AndroidView<SelectVerificationGroupPresenter>() {

    val search by bind<CustomSearchView>(R.id.verification_group_search)
    val refreshLayout by bind<SwipyRefreshLayout>(R.id.verification_group_refresh)
    val list by bind<RecyclerView>(R.id.verification_group_list)
    val emptyView by bind<EmptyFrameView>(R.id.verification_group_empty)
    val button by bind<View>(R.id.verification_group_select)

    override fun getLayoutId() = R.layout.screen_select_verification_group
}
