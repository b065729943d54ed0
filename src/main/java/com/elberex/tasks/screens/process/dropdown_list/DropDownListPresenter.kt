/*
 * Drives a dropdown screen whose options are the ComponentData objects in the arguments, changed
 * in place by adding or removing IsSelectedComponent. When the view is created it records each
 * option's starting selection by id. It then loads, sorts and filters the options into the view's
 * list and shows the done button only while some option is selected. Closing through onCloseScreen
 * restores the recorded selections before going back.
 */
package com.elberex.tasks.screens.process.dropdown_list

import com.elberex.core.data.ComponentData
import com.elberex.core.data.IdComponent
import com.elberex.core.data.IsSelectedComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.TypeIdComponent
import com.elberex.core.screens.dropdown_select_screen.DropdownSelectPresenter
import com.elberex.core.services.OnLoadPageFinishCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

class DropDownListPresenter : DropdownSelectPresenter<DropDownListInteractor, DropDownListArguments>(),
    CoroutineScope {

    /**
     * Each read of this getter builds a new Job, so coroutines started from separate reads do not
     * share a parent job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + Job()

    /**
     * Option id mapped to whether that option was selected when the view was created. An option
     * without an IdComponent is never recorded, and onCloseScreen treats it as initially
     * unselected.
     */
    private val optionsFirstState = mutableMapOf<Int, Boolean>()


    override fun viewCreated() {
        super.viewCreated()
        arguments.options.forEach {
            (it.data[IdComponent::class.java] as? IdComponent)?.let { component ->
                optionsFirstState[component.id] = it.contains(IsSelectedComponent)
            }
            (it.data[TypeIdComponent::class.java] as? TypeIdComponent)?.let { component ->
                if (component.typeId == 2 && it.contains(IsSelectedComponent)) {
                    // A preselected radio option (typeId 2) is passed to the view so the radio row
                    // starts checked.
                    view.setSelected(it)
                }
            }

        }
        // The done button starts hidden even if options are already selected. It only appears
        // after the first click runs changeDoneBtnState.
        view.hideDoneBtn()
    }

    override fun onLoadPage(page: Int, onLoadCallback: OnLoadPageFinishCallback) {
        val elements = arguments.options.let {
            // Only the first option's typeId is checked. If it is 1, the whole list is sorted by
            // title, and compareBy puts options with a null or missing title first. Otherwise the
            // given order is kept.
            when ((arguments.options.firstOrNull()?.data?.get(TypeIdComponent::class.java) as? TypeIdComponent)?.let { typeIdComponent ->
                typeIdComponent.typeId == 1
            } ?: false) {
                true -> {
                    it.sortedWith(compareBy { option ->
                        (option.data[TitleComponent::class.java] as? TitleComponent)?.title
                    })
                }
                false -> {
                    it
                }
            }
        }

        // The page number is ignored. Every call replaces the whole list and reapplies the current
        // search query.
        items.clear()
        items.addAll(elements)
        filterItemsBySearch(query)
    }

    override fun onComponentClick(item: ComponentData, argument: String?) {
        if((item.data[TypeIdComponent::class.java] as? TypeIdComponent)?.typeId == 2){
            view.setSelected(item)
        }
        changeDoneBtnState()
        view.notifyItemChanged(item)
    }

    private fun changeDoneBtnState() {
        // The button is shown when any option in the arguments has IsSelectedComponent, whether or
        // not it passes the current search filter.
        val isVisible = arguments.options.any {
            it.data[IsSelectedComponent::class.java] is IsSelectedComponent
        }
        if (isVisible){
            view.showDoneBtn()
        }else{
            view.hideDoneBtn()
        }
    }

    fun onCloseScreen() {
        // Reverts each option to its recorded state. For example, option id 5 that started
        // unselected but is now selected loses IsSelectedComponent, and one that started selected
        // but is now cleared gets it back.
        arguments.options.forEach {
            val id = (it.data[IdComponent::class.java] as? IdComponent)?.id
            val firstState = (id?.let { key -> optionsFirstState[key] } ?: false)
            if (it.data[IsSelectedComponent::class.java] is IsSelectedComponent && !firstState ) {
                it.minusAssign(IsSelectedComponent)
            } else if (it.data[IsSelectedComponent::class.java] !is IsSelectedComponent && firstState
            ) {
                it.plusAssign(IsSelectedComponent)
            }
        }
        back()
    }

    fun setUserQuery(userQuery: String) {
        query = userQuery
        filterItemsBySearch(userQuery)
    }

    private fun filterItemsBySearch(query: String) {
        // The match is a case-insensitive substring check. Items without a TitleComponent or with
        // a null title are always hidden, and an empty query shows every titled item because
        // contains("") is true.
        view.setItems(items.filter { item ->
            (item.data[TitleComponent::class.java] as? TitleComponent)?.let {
                it.title?.lowercase()?.contains(query.lowercase())
            } ?: false
        })
    }
}
