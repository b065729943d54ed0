/*
 * Base of rows that show one ComponentData: bind keeps the item as actualData and hands it to
 * refreshState, which each subclass writes to draw the row. The presenter passed to bind is not
 * kept.
 */
package com.elberex.core.data.components;

import android.view.View;

import com.elberex.core.data.ComponentData;
import com.elberex.screens.android.screen.list.ScreenViewHolder;
import com.elberex.screens.types.base.presenter.Presenter;

/** A row bound to one ComponentData: keeps it as actualData and shows it in refreshState. */
public abstract class ComponentHolder extends ScreenViewHolder<ComponentData, Presenter<?, ?, ?, ?>> {
    private ComponentData actualData;

    public ComponentHolder(View itemView) {
        super(itemView);
    }

    public ComponentData getActualData() {
        return actualData;
    }

    @Override
    public void bind(ComponentData data, Presenter<?, ?, ?, ?> presenter) {
        actualData = data;
        refreshState(data);
    }

    public abstract void refreshState(ComponentData actualData);
}
