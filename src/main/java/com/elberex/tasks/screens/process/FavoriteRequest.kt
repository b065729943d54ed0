package com.elberex.tasks.screens.process

import com.elberex.core.data.ComponentData
import com.elberex.core.data.IdComponent
import com.elberex.core.data.ImageComponent
import com.elberex.core.data.ListComponent
import com.elberex.core.data.TitleComponent

/**
 * Sends the task's favorite change; [isFavorite] is the state before the click. The image is the
 * one of the task's description item.
 */
internal suspend fun favoriteRequest(presenter: TaskProcessPresenter, component: ComponentData, isFavorite: Boolean) {
    // The first list item that has an ImageComponent gives the image; with none, null is sent.
    val image = component.get<ListComponent>()?.items?.firstNotNullOfOrNull { it.get<ImageComponent>()?.image }
    // A missing id or title goes as null.
    presenter.interactor.setFavorite(component.get<IdComponent>()?.id, component.get<TitleComponent>()?.title, image, isFavorite)
}
