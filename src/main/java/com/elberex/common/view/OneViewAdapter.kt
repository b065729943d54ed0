/*
 * Shows at most one item in a RecyclerView, built by a stored provider lambda, so the item count
 * is 1 while a provider is set and 0 otherwise. Both setView overloads wrap their input into that
 * provider, and setViewProvider sends the insert, change or remove notice for position 0.
 * onBindViewHolder does nothing, so any binding runs when the view is created.
 */
package com.elberex.common.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

@Suppress("UNUSED")
class OneViewAdapter() : RecyclerView.Adapter<OneViewAdapter.OneViewHolder>() {
    private var viewProvider: ((LayoutInflater, ViewGroup) -> View)? = null

    constructor(@LayoutRes layoutId: Int) : this() {
        setView(layoutId) {  } // Fake binder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OneViewHolder {
        val provider = viewProvider
        if (provider != null) {
            val inflater = LayoutInflater.from(parent.context)
            val view = provider.invoke(inflater, parent)
            if (view != null) {
                return OneViewHolder(view)
            }
        }

        throw IllegalStateException("view provider must be set")
    }

    override fun onBindViewHolder(holder: OneViewHolder, position: Int) {

    }

    override fun getItemCount(): Int {
        return if (viewProvider != null) 1 else 0
    }

    fun setView(view: View?) {
        // A null view clears the provider and removes the item. A non-null view is returned as is
        // by every provider call.
        setViewProvider(view?.let { { _: LayoutInflater, _: ViewGroup -> it } })
    }

    fun setView(@LayoutRes layoutId: Int, bind: (View) -> Unit) {
        setViewProvider { inflater, parent -> inflater.inflate(layoutId, parent, false).also(bind) }
    }

    private fun setViewProvider(provider: ((LayoutInflater, ViewGroup) -> View)?) {
        val hadProvider = viewProvider != null
        val hasProvider = provider != null
        viewProvider = provider

        // Null to set sends an insert, set to set sends a change, and set to null sends a remove.
        // Null to null sends nothing.
        if (!hadProvider && hasProvider) {
            notifyItemInserted(0)
        } else if (hasProvider) {
            notifyItemChanged(0)
        } else if (hadProvider) {
            notifyItemRemoved(0)
        }
    }

    class OneViewHolder(view: View): RecyclerView.ViewHolder(view)
}
