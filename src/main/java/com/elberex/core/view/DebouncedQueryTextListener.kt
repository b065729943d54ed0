/*
 * Each text change cancels the pending callback and posts a new one on the main looper, so only
 * the last text of a burst reaches onQueryDebounce. A submit cancels the pending callback and
 * reports right away.
 */
package com.elberex.core.view

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.SearchView

/** Calls [onQueryDebounce] once typing pauses for [DELAY_MS]; a submit is passed on at once. */
abstract class DebouncedQueryTextListener : SearchView.OnQueryTextListener {

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    abstract fun onQueryDebounce(query: String)

    override fun onQueryTextChange(newText: String?): Boolean {
        pending?.let(handler::removeCallbacks)
        // Example: typing "a", "ab" and "abc" less than 300 ms apart yields a single call with
        // "abc".
        pending = Runnable { onQueryDebounce(newText.orEmpty()) }.also { handler.postDelayed(it, DELAY_MS) }
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        pending?.let(handler::removeCallbacks)
        pending = null
        onQueryDebounce(query.orEmpty())
        return true
    }

    private companion object {
        const val DELAY_MS = 300L
    }
}
