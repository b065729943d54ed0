/*
 * Checks OneViewAdapter's notifications through a registered observer. The adapter's single slot
 * goes from empty to filled, replaced and cleared, and each step must emit exactly one insert,
 * change or remove at position 0.
 */
package com.elberex.common.view

import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.app.BaseApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OneViewAdapterTest {

    @Test
    fun settingChangingAndClearingTheViewNotifiesInsertChangeAndRemove() {
        val context = BaseApp.getApplication()
        val events = mutableListOf<String>()
        val adapter = OneViewAdapter()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { events += "insert $positionStart" }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { events += "change $positionStart" }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { events += "remove $positionStart" }
        })
        assertEquals(0, adapter.itemCount)

        val first = TextView(context)
        adapter.setView(first)
        assertEquals(1, adapter.itemCount)
        // The holder's itemView is the same instance that was passed to setView.
        assertEquals(first, adapter.onCreateViewHolder(FrameLayout(context), 0).itemView)
        adapter.setView(TextView(context))
        adapter.setView(null)

        // Replacing the view counts as a change, not a remove followed by an insert. Clearing it
        // counts as a remove, after which itemCount is 0 again.
        assertEquals(listOf("insert 0", "change 0", "remove 0"), events)
        assertEquals(0, adapter.itemCount)
    }
}
