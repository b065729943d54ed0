package com.elberex.screens.android.screen.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A list row; the adapter hands it each bound item with the list's presenter. */
open class ScreenViewHolder<D, P>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Presenter may be null; the default binds nothing.
     */
    open fun bind(data: D, presenter: P?) {}
}
